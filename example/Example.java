/*
 * One short example of a caller: posts the data to baseURL/apiURL, signed when an appId and secret
 * key are given, and prints the log lines, the reply and the text of its code.
 *
 * java -cp <classes and dependencies> example/Example.java BASE_URL API_URL DATA_JSON [APP_ID SECRET_KEY]
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorvovan.cloud_api.DorvovanCloudAPI;
import com.dorvovan.cloud_api.DorvovanCloudUser;
import com.dorvovan.cloud_api.Status;

public class Example {

    public static void main(String[] args) {

        // With five or more arguments, args[3] and args[4] become the user's appId and secret key.
        // With fewer, the client gets only a name and posts the data unsigned.
        DorvovanCloudAPI    api = (args.length >= 5)
                ? DorvovanCloudAPI.Builder(new DorvovanCloudUser("example", args[3], args[4]), args[0], args[1])
                : DorvovanCloudAPI.Builder("example", args[0], args[1]);

        // args[2] must parse to a JSON object or array; a bare number or string makes the cast
        // throw ClassCastException.
        JSONObject          reply = api.setLogger(System.out::println)
                                       .addData((JSON) JSON.parse(args[2]))
                                       .execute();

        System.out.println(reply);
        // Replies without a "code" get no status text, since getIntValue would otherwise read a
        // missing code as 0.
        if(reply.containsKey("code")) {

            System.out.println(new Status().desc(reply.getIntValue("code")));
        }
    }
}
