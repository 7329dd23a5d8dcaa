// Stand-in for the Waps SDK callback type cn.waps.UpdatePointsListener: answers of points queries.
package cn.waps;

public interface UpdatePointsListener {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
