/*
 * Holds the teams array of a JSON reply as a list of TwitchTeam records.
 */
package com.sollalor.libs.TwitchLibs.json;

import java.util.List;

public class TwitchTeams {
    public List<TwitchTeam> teams;
}
