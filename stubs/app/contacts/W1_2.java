// Stand-in for the measurement SDK's app metadata parcel (obfuscated name, type only).
package app.contacts;

public final class W1_2 {
}
