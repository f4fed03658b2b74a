// The framework class android.content.Intent, declared as a parcelable so AIDL files may use it.
package android.content;

parcelable Intent;
