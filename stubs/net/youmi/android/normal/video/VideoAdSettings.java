// Stand-in for the Youmi ad SDK class net.youmi.android.normal.video.VideoAdSettings: the (default)
// settings of a video ad.
package net.youmi.android.normal.video;

public class VideoAdSettings {
}
