// Stand-in for a library marker interface PreviewLoader implements (no member is tied to it).
package app.video;

public interface Component {
}
