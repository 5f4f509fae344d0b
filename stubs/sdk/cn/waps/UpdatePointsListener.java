package cn.waps;

/**
 * Stand-in for the Waps offer-wall SDK's points listener: AppConnect.getPoints reports the
 * user's points total (or the reason it could not be read) here.
 */
public interface UpdatePointsListener {

    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
