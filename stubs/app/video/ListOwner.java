// Stand-in for the owner type of PreviewLoader's kind-1 constructor (type only).
package app.video;

public interface ListOwner {
}
