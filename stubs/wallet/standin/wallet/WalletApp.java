// Stand-in for the wallet app (see README, "Stand-ins"): a signing service of its own, not rebuilt
// here. It takes the request Intent that the app started and answers as a person in the wallet
// would: approve, cancel or refuse.
package standin.wallet;

import android.content.Context;
import android.content.Intent;

import com.drataro.opensdk.base.RequestSender;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletApp {
    public static final int CANCEL = 0;
    public static final int APPROVE = 1;
    public static final int REFUSE = 2;

    /** The request as the wallet reads it. */
    public static JSONObject request(Intent intent) throws JSONException {
        return new JSONObject(intent.getStringExtra(RequestSender.EXTRA_PARAM));
    }

    /**
     * Sends the answer back to the package that asked: the result, the request's action and
     * actionId, and on approval the account the person chose as "wallet".
     */
    public static void answer(Context context, Intent requestIntent, int result, String account) throws JSONException {
        JSONObject request = request(requestIntent);
        JSONObject answer = new JSONObject();
        answer.put("result", result);
        answer.put("action", request.optString("action"));
        answer.put("actionId", request.opt("actionId"));
        if (result == APPROVE) {
            answer.put("wallet", account);
        }
        context.sendBroadcast(new Intent(RequestSender.ACTION_RESULT)
                .setPackage(requestIntent.getStringExtra(RequestSender.EXTRA_PACKAGE))
                .putExtra(RequestSender.EXTRA_PARAM, answer.toString()));
    }
}
