// Stand-in for the Transformer that turns a billing message into bytes (kind 7 of an obfuscated lambda class); the store here keeps messages as they are.
package app.support;

public final class ProtoTransformer {
    public ProtoTransformer(int kind) {
    }
}
