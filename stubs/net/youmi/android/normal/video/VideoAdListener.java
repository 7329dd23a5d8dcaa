// Stand-in for the Youmi ad SDK callback type net.youmi.android.normal.video.VideoAdListener.
package net.youmi.android.normal.video;

public interface VideoAdListener {
    void onPlayStarted();

    void onPlayInterrupted();

    void onPlayFailed(int errorCode);

    void onPlayCompleted();
}
