// The framework class android.os.Bundle, declared as a parcelable so AIDL files may use it.
package android.os;

parcelable Bundle;
