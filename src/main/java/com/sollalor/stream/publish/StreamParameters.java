/*
 * Declares the parameter keys that StreamPublisher.setParameter accepts, each with a numeric
 * value.
 */
package com.sollalor.stream.publish;

public interface StreamParameters {
    public enum ParameterKey {
        ENUM_PARAMETER_NONE(0),
        ENUM_PARAMETER_DUMP(1),
        ENUM_PARAMETER_DUMP_PATH(2),
        ENUM_PARAMETER_AUDIO(3),

        ;

        @Override
        public String toString() {
            // Maps by numeric value. null is returned only for a value outside 0 to 3, and no
            // constant has such a value.
            switch (value) {
                case 0:
                    return "ENUM_PARAMETER_NONE";
                case 1:
                    return "ENUM_PARAMETER_DUMP";
                case 2:
                    return "ENUM_PARAMETER_DUMP_PATH";
                case 3:
                    return "ENUM_PARAMETER_AUDIO";

            }
            return null;
        }
        private int value = 0;
        ParameterKey (int value) {
            this.value = value;
        }
    }
}
