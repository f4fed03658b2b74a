/*
 * Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics), which no package
 * registry serves. Each builder collects its fields into the hit map that Tracker.send takes.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> map = new HashMap<>();

        HitBuilder(String hitType) {
            map.put("&t", hitType);
        }

        /**
         * set is package-private in this stub, so callers outside the package can set fields only
         * through the typed setters. In the library, HitBuilder.set is public.
         */
        @SuppressWarnings("unchecked")
        T set(String name, String value) {
            map.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() {
            super("timing");
        }

        public TimingBuilder setCategory(String category) {
            return set("&utc", category);
        }

        public TimingBuilder setValue(long value) {
            return set("&utt", Long.toString(value));
        }

        public TimingBuilder setVariable(String variable) {
            return set("&utv", variable);
        }

        public TimingBuilder setLabel(String label) {
            return set("&utl", label);
        }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder> {
        public SocialBuilder() {
            super("social");
        }

        public SocialBuilder setNetwork(String network) {
            return set("&sn", network);
        }

        public SocialBuilder setAction(String action) {
            return set("&sa", action);
        }

        public SocialBuilder setTarget(String target) {
            return set("&st", target);
        }
    }
}
