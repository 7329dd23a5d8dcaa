// Stand-in for the Waps SDK callback type cn.waps.AppListener: told when the offer wall has closed.
package cn.waps;

public interface AppListener {
    void onOffersClose();
}
