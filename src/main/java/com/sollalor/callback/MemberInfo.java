/*
 * Holds one channel member's id, nickname, role and avatar, filled from the service's member
 * events.
 */
package com.sollalor.callback;

/**
 * 有關該頻道的成員資訊.
 */
public class MemberInfo {
    public String uid;
    public String nickname;
    public String role;
    public String avatar;

    public MemberInfo(String uid, String nickname, String role, String avatar) {
        this.uid = uid;
        this.nickname = nickname;
        this.role = role;
        this.avatar = avatar;
    }
}
