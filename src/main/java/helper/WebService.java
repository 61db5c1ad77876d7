package helper;

import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ralnovia.craigslistcheckerv2.Singleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import messagecenter.MessageCenter;
import messagecenter.NetworkMessage;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Runs HTTP calls on background threads and reports each outcome through MessageCenter as a
 * NetworkMessage whose id is the request's type[1] value.
 */
public class WebService {

    /**
     * Pseudo status codes that stand in for an HTTP code when no response was received. They are
     * chosen outside 200-599 so getInternalResponse can tell them apart from real codes.
     */
    public static final int JSON_ERROR_CODE = 1000;
    public static final int IO_ERROR_CODE = 900;
    public static final int EMPTY_FLAG = 1009;
    public static final int REMOVE_FLAG = 1004;

    /**
     * The codes below are passed in type[0], which picks the method, and type[1], which picks the
     * endpoint and the reply id. APP_DATA shares the value 1000 with JSON_ERROR_CODE, but the two
     * are used in different places.
     */
    public static final int POST = 1;
    public static final int GET = 2;
    public static final int APP_DATA = 1000;
    public static final int APP_LOCATION_LIST = 1001;
    public static final int APP_CATEGORY_LIST = 1002;
    public static final int CHECK_FLAG = 1003;

    /**
     * Scheme, host and port of the backend; the system property points runs at another server.
     */
    private static final String BACKEND = System.getProperty("checker.backend", "http://www.checker-backend.example");
    private static final String URL_APP_DATA =
            BACKEND + "/app/CraigslistChecker/php/AppData.php";
    private static final String URL_APP_LOCATION_LIST =
            BACKEND + "/app/CraigslistChecker/php/GlobalLocationList.php";
    private static final String URL_APP_CATEGORY_LIST =
            BACKEND + "/app/CraigslistChecker/php/GlobalCategoryList.php";


    public static final String IO_ERROR = "Please check network connection.";
    public static final String APP_ERROR = "Application Error: ";
    public static final String CLIENT_ERROR = "Client Error: ";
    public static final String SERVER_ERROR = "Server Error: ";
    public static final String UNKNOWN_ERROR = "Unknown Error: ";
    public static final String VALID = "Valid Response.";

    private final String TAG = WebService.class.getSimpleName();

    private static SSLSocketFactory SSL_SOCKET_FACTORY;
    private static X509TrustManager TRUST_MANAGER;
    private static OkHttpClient OKHTTP_CLIENT;

    private final static String NEW_LINE = System.getProperty("line.separator");

    private static final int TIMEOUT = 10000;

    /**
     * Allows up to RETRY_MAX retries after an IO failure, so at most 4 attempts in all. This
     * counter is per instance and is shared by every thread that webEvent starts on it.
     */
    private static final int RETRY_MAX = 3;
    private int retryCount = 1;

    /**
     * Builds the shared OkHttpClient around the platform's default X509 trust manager. Any failure
     * is only printed, which leaves the statics null, so webEvent tries again on its next call.
     */
    public static void SetSSLOptions() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // OkHttpClient's sslSocketFactory needs exactly one X509TrustManager that matches the
            // factory.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }

            TRUST_MANAGER = (X509TrustManager) trustManagers[0];

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{TRUST_MANAGER}, null);

            SSL_SOCKET_FACTORY = sslContext.getSocketFactory();

            OKHTTP_CLIENT = (new OkHttpClient.Builder())
                    .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .sslSocketFactory(SSL_SOCKET_FACTORY, TRUST_MANAGER)
                    .build();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * type[0] holds POST or GET and type[1] holds the request kind. With a null type, the thread
     * returns before any message is sent.
     */
    public void webEvent(final int[] type, final String[] data) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int code = -1;
                try {
                    if (SSL_SOCKET_FACTORY == null || TRUST_MANAGER == null || OKHTTP_CLIENT == null) {
                        SetSSLOptions();
                    }

                    if (type == null)
                        return;

                    // Instantiate the builder and add url as well as any request headers.
                    Request.Builder builder = new Request.Builder();
                    // For any kind other than the three fixed endpoints, data[0] is taken as the
                    // full URL.
                    builder.url(buildUrl(type[1], data));

                    // Add any headers to the builder based on request type.
                    if (type[0] == GET) {
                        builder.addHeader("content-type", "application/json;charset=UTF-8");
                    } else if (type[0] == POST) {
                        builder.post(buildRequestBody(type[1], data));
                    }

                    // Create the request using the builder class.
                    Request request = builder.build();
                    // Create the call object used to execute request.
                    Call call = OKHTTP_CLIENT.newCall(request);
                    // Execute the request and get the response.
                    Response response = call.execute();

                    // Get the http response code.
                    code = response.code();
                    // Instantiate string to hold the response content.
                    String responseBody = "";
                    // If we receive a response body then we read its content.
                    if (response.body() != null) {
                        // Get string from response body.
                        responseBody = response.body().string();
                    }

                    Log.d(TAG, "Response Url : " + response.request().url());

                    // Log the response code.
                    Log.d(TAG, "Response Code : " + code);
                    // Log the response content.
                    Log.d(TAG, "Response Content : " + responseBody);
                    // If the response is successful then we execute code inside if block.
                    if (response.isSuccessful()) {

                        // A successful CHECK_FLAG or REMOVE_FLAG reply shorter than 10 characters
                        // is treated as empty. It is reported under its own id and skips both
                        // parsing and the final message.
                        if (type[1] == CHECK_FLAG && responseBody.length() < 10) {
                            Log.d(TAG, "CHECK_FLAG EMPTY RESPONSE");
                            MessageCenter.send(new NetworkMessage<>(EMPTY_FLAG, getInternalResponse(code)));
                            return;
                        }

                        if (type[1] == REMOVE_FLAG && responseBody.length() < 10) {
                            Log.d(TAG, "REMOVE_FLAG RESPONSE");
                            MessageCenter.send(new NetworkMessage<>(REMOVE_FLAG, getInternalResponse(code)));
                            return;
                        }

                        // Parse our web object content to the correct object type.
                        new WebDataParser().parseRawWebObject(responseBody, type[1]);

                    }
                } catch (Exception e) {
                    // A non-IO exception, from parsing or anything else, is reported as
                    // JSON_ERROR_CODE. An unsuccessful HTTP status keeps its real code.
                    if (e instanceof IOException) {
                        code = IO_ERROR_CODE;
                    } else {
                        code = JSON_ERROR_CODE;
                    }
                    // Print the exception to log.
                    e.printStackTrace();
                }
                // A retry starts a fresh thread through webEvent. For example, retryCount 1, 2 and
                // 3 show "Trying again 1 of 3" through "3 of 3", and the fourth IO failure is sent
                // as an error.
                if (code == IO_ERROR_CODE && retryCount <= RETRY_MAX) {
                    String last = "Trying again " + retryCount++ + " of " + RETRY_MAX + ".";
                    DialogProgress.updateProgressDialog(last);
                    webEvent(type, data);
                } else {
                    // Resetting here lets the next request get its own full set of retries.
                    retryCount = 1;
                    try {
                        MessageCenter.send(new NetworkMessage<>(type[1], getInternalResponse(code)));
                    } catch (Exception e) {
                        // The send can throw when the UI is no longer available to dispatch on.
                        Log.d(TAG, "app was killed");
                    }

                }

            }
        });

        thread.start();
    }

    /**
     * Reads the page line by line, using the platform line separator between lines.
     */
    public StringBuffer getCraigslistData(String url) throws IOException {
        // Once the flag is set, every later call fails at once without any network access.
        if (Singleton.USER_IS_BLOCKED)
            throw new IOException();

        StringBuffer responseBuffer;

        URL pageUrl = new URL(url);

        URLConnection connection = pageUrl.openConnection();

        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);

        // A content length of exactly 117 sets the blocked flag and fails the call.
        if (connection.getContentLength() == 117) {
            Singleton.USER_IS_BLOCKED = true;
            throw new IOException();
        }

        InputStreamReader isr = new InputStreamReader(connection.getInputStream());
        BufferedReader reader = new BufferedReader(isr);

        responseBuffer = new StringBuffer();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                responseBuffer.append(line);
                responseBuffer.append(NEW_LINE);
            }
        } finally {
            reader.close();
            isr.close();
        }

        return responseBuffer;
    }

    /**
     * Obtain a readable response message of a given http response code.
     *
     * @param code The http response code.
     * @return The string representation of code.
     */
    private static String getInternalResponse(int code) {

        // Real 2xx codes are checked first. The pseudo codes 900 and 1000 fall outside every HTTP
        // range, so the order of the other checks does not change the result.
        if (code >= 200 && code < 300) {
            return VALID;
        } else if (code == IO_ERROR_CODE) {
            return IO_ERROR;
        } else if (code == JSON_ERROR_CODE) {
            return APP_ERROR + JSON_ERROR_CODE;
        } else if (code >= 500 && code < 600) {
            return SERVER_ERROR + code;
        } else if (code >= 400 && code < 500) {
            return CLIENT_ERROR + code;
        } else {
            return UNKNOWN_ERROR + code;
        }
    }

    /**
     * Create a RequestBody object for a POST request.
     *
     * @param type The type of post.
     * @param p    A String Array of parameters to pass in.
     * @return Returns a RequestBody object.
     */
    private static RequestBody buildRequestBody(int type, String[] p) {
        // Create MultipartBody builder.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();

        // Build proper request body based on the parameter passed in.
        switch (type) {
            // APP_DATA posts an empty form body, as a multipart body needs a part. CHECK_FLAG and
            // REMOVE_FLAG each need p[0].
            case APP_DATA:
                return new FormBody.Builder().build();
            case CHECK_FLAG:
                Log.d(WebService.class.getSimpleName(), "Limit = " + p[0]);
                multipartBuilder.addFormDataPart("FLAG_LIMIT", p[0]);
                break;
            case REMOVE_FLAG:
                Log.d(WebService.class.getSimpleName(), "remove id  = " + p[0]);
                multipartBuilder.addFormDataPart("REPORT_ID", p[0]);
                break;
            default:
                multipartBuilder.addFormDataPart("id", Singleton.DEVICE_ID);

                RequestBody requestBody = new FormBody.Builder()
                        .add("p1", p[0])
                        .add("p2", p[1])
                        .add("p3", p[2])
                        .build();

                RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), new JSONObject().toString());
                multipartBuilder.addFormDataPart("file", p[3],
                        RequestBody.create(MediaType.parse(MimeTypeMap.getSingleton().getMimeTypeFromExtension(Singleton.getShortFileExtension(p[3]))),
                                new File(p[3])));
                throw new RuntimeException("(Invalid Post Body) type: " + type);
        }
        return multipartBuilder.build();
    }

    /**
     * Get the proper url based on parameter passed in.
     *
     * @param type The type of url you want to obtain.
     * @param p    Additional parameters needed for url.
     * @return String representing url.
     */
    private static String buildUrl(int type, String[] p) {
        switch (type) {
            case APP_DATA:
                return URL_APP_DATA;
            case APP_LOCATION_LIST:
                return URL_APP_LOCATION_LIST;
            case APP_CATEGORY_LIST:
                return URL_APP_CATEGORY_LIST;
            default:
                return p[0];
        }
    }
}
