// Stand-in for DataStore's ReplaceFileCorruptionHandler (obfuscated name), holding the function that produces new data.
package g2;

public final class c {
    public final J3.b_2 produceNewData;

    public c(int kind, J3.b_2 produceNewData) {
        this.produceNewData = produceNewData;
    }
}
