/*
 * A stand-in for the cloud API server that DorvovanCloudAPI posts to, for trying the library here.
 * It checks a signed request's appId and signature and echoes the data; it does not act on
 * merchants, terminals or devices.
 *
 * java -cp <classes and dependencies> stubs/CloudServer.java PORT APP_ID SECRET_KEY
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.dorvovan.cloud_api.SignUtils;
import com.dorvovan.cloud_api.Status;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CloudServer {

    public static void main(String[] args) throws Exception {

        int         port    = Integer.parseInt(args[0]);
        String      appId   = args[1];
        String      key     = args[2];
        HttpServer  server  = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        server.createContext("/", exchange -> {

            int         code;
            Object      data    = null;

            if(!"POST".equals(exchange.getRequestMethod())) {

                code = Status.ONLY_SUPPORT_POST;
            }
            else {

                String      text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject  body = JSON.parseObject(text);

                if(body == null || !body.containsKey("signature")) {

                    code = Status.SUCCESS;
                    data = body;
                }
                else if(!appId.equals(body.getString("appId"))) {

                    code = Status.NO_CHANNEL_PARTNER;
                }
                else {

                    Object  signature = body.remove("signature");

                    try {

                        code = SignUtils.generateSignature(body, key, body.getString("signatureMethod")).equals(signature)
                               ? Status.SUCCESS : Status.BAD_SIGNATURE;
                    }
                    catch (Exception e) {

                        code = Status.BAD_SIGNATURE;
                    }
                    data = (code == Status.SUCCESS) ? body.get("data") : null;
                }
            }

            JSONObject  reply = new JSONObject(true).fluentPut("code", code)
                                                    .fluentPut("msg", new Status().desc(code))
                                                    .fluentPut("data", data);
            byte[]      bytes = JSON.toJSONString(reply, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);

            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {

                out.write(bytes);
            }
        });
        server.start();
        System.out.println("CloudServer on http://127.0.0.1:" + port + " for appId " + appId);
    }
}
