/*
 * Singleton HTTP helper for the account server. It picks a base URL by server mode and passes it
 * through GslbSdk, then runs form POSTs and query GETs over HttpURLConnection, sharing a lazily
 * built static SSL socket factory. Both methods treat responses the same way. A 200 body is
 * returned as text. A 301, 302 or 303 is read as an OAuth redirect and becomes a JSON code/state
 * string or an ApiException. Any other status raises an ApiException built from the error body.
 * Failures are logged and rethrown, and the connection is disconnected in finally.
 */
package app.account.http;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.gslb.GslbSdk;
import com.transsion.palmsdk.PalmConstants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

import app.account.error.ApiException;
import palm.sdk.util.PalmUtils;

public class HttpClient {

    /**
     * Created on first getInstance; the second null check inside the lock stops two threads that
     * both saw null from each building one.
     */
    public static HttpClient instance = null;
    public static HttpClient getInstance() {
        if (instance == null) {
            synchronized (HttpClient.class) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }

        return instance;
    }
    /**
     * Shared by doPost and doGet. If SslHelper returns no context it stays null, the connection
     * keeps its default factory and verifier, and the next HTTPS request tries again.
     */
    public static SSLSocketFactory socketFactory;
    /**
     * Read from PalmConstants.SERVER_MODE when the instance is constructed.
     */
    public final int serverMode = PalmConstants.SERVER_MODE;

    public String buildUrl(String path, Map<String, Object> params) {
        // A "?" is appended even when params is empty.
        return getBaseUrl() + path + "?" + PalmUtils.buildQueryString(params);
    }

    public String getBaseUrl() {
        // The production URL is used unless the mode is dev or test; the chosen URL goes through
        // GslbSdk.getDomain, and its result is the base that callers use.
        String baseUrl = "https://auth.example";
        if (serverMode == PalmConstants.SERVER_DEV) {
            baseUrl = "https://dev-auth.example";
        } else if (serverMode == PalmConstants.SERVER_TEST) {
            baseUrl = "https://test-auth.example";
        }
        return GslbSdk.getDomain(baseUrl,true);
    }

    public final String doPost(String url, Map<String, String> headers, Map<String,Object> formData) throws Exception {
        String response = "";
        HttpURLConnection httpConn = null;
        try {
            PalmUtils.logger.d("doPost url = " + url);
            URL connUrl = new URL(url);
            httpConn = (HttpURLConnection) connUrl.openConnection();
            if (httpConn instanceof HttpsURLConnection) {
                if (socketFactory == null) {
                    SSLContext context = SslHelper.getSslContext();
                    if (context != null) {
                        socketFactory = context.getSocketFactory();
                    }
                }
                if (socketFactory != null) {
                    ((HttpsURLConnection) httpConn).setSSLSocketFactory(socketFactory);
                    ((HttpsURLConnection)httpConn).setHostnameVerifier(SslHelper.hostnameVerifier);
                }
            }

            httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            httpConn.setRequestProperty("accept", "*/*");
            // Redirects are not followed so that the 3xx Location header can be read below as the
            // OAuth response.
            httpConn.setInstanceFollowRedirects(false);
            // Caller headers are set after the defaults, so they replace Content-Type or accept if
            // given; entries with an empty key or value are skipped.
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> header: headers.entrySet()) {
                    if (!TextUtils.isEmpty(header.getKey()) && !TextUtils.isEmpty(header.getValue())) {
                        httpConn.setRequestProperty(header.getKey(), header.getValue());
                    }

                }
            }
            httpConn.setRequestMethod("POST");
            // 30-second limits for both reading and connecting.
            httpConn.setReadTimeout(30000);
            httpConn.setConnectTimeout(30000);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            // Keys and values are URL-encoded as UTF-8, in the map's iteration order. For example,
            // {a=1, b="x&y"} becomes "a=1&b=x%26y". A null formData sends an empty body.
            StringBuilder sbParams = new StringBuilder();
            if (formData != null) {
                String key;
                for (Map.Entry<String, Object> param: formData.entrySet()) {
                    key = param.getKey();
                    if (sbParams.length() == 0) {
                        sbParams.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    } else {
                        sbParams.append("&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                    }
                }
            }

            PalmUtils.logger.d("doPost formData = " + sbParams.toString());

            // The body is written and closed before getResponseCode sends the request. The
            // URL-encoded text is ASCII, so the writer's default charset does not change it.
            PrintWriter out = new PrintWriter(httpConn.getOutputStream());
            out.write(sbParams.toString());
            out.flush();
            out.close();

            int responseCode  = httpConn.getResponseCode();

            PalmUtils.logger.d("doPost responseCode = " + responseCode);
            InputStream reader;
            BufferedReader rd;
            String line;
            StringBuilder responseSB;
            // Only 200 counts as success; other 2xx codes fall to the error branch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = httpConn.getInputStream();

                rd = new BufferedReader(new InputStreamReader(reader, Charset.forName("UTF-8")));
                responseSB = new StringBuilder();
                // readLine drops line breaks, so a multi-line body is joined into one line.
                while ((line = rd.readLine()) != null) {
                    responseSB.append(line);
                }
                rd.close();
                reader.close();
                response = responseSB.toString();
            } else {
                // A missing code turns the redirect into an error. An errorCode starting with
                // "400" becomes the exception code, so "40001" gives 40001, while "500" or no
                // errorCode gives ERROR_HTTP_REQ. A null result from parseAuthResponse is also an
                // error.
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    response = httpConn.getHeaderField("Location");
                    PalmUtils.logger.d("doPost response = " + response);
                    Bundle bundle = PalmUtils.parseAuthResponse(response);
                    if (bundle != null) {
                        String code = bundle.getString("code", null);
                        String state = bundle.getString("state", null);
                        if (code == null) {
                            String errorCode = bundle.getString("errorCode");
                            int errCode = PalmConstants.ERROR_HTTP_REQ;
                            if (errorCode != null && errorCode.startsWith("400")) {
                                errCode = Integer.parseInt(errorCode);
                            }
                            String errMsg = bundle.getString("error_description");

                            throw new ApiException(errCode, errMsg);
                        } else {
                            // JSONObject.put with a null value removes the key, so a missing state
                            // is left out of the returned JSON.
                            JSONObject jsonObject = new JSONObject().put("code", code).put("state", state);
                            response = jsonObject.toString();
                        }
                    } else {
                        throw new ApiException(PalmConstants.ERROR_HTTP_REQ, "unknown server error");
                    }
                } else {
                    // For other status codes the error body, if any, supplies the code and
                    // message.
                    reader = httpConn.getErrorStream();
                    if (reader == null) {
                        // no body, as with 201 or 204: the HTTP code is the error
                        throw new ApiException(responseCode, "unknown server error");
                    }

                    rd = new BufferedReader(new InputStreamReader(reader, Charset.forName("UTF-8")));
                    responseSB = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        responseSB.append(line);
                    }
                    rd.close();
                    response = responseSB.toString();
                    PalmUtils.logger.d("doPost response = " + response);
                    String msg = "unknown server error";
                    try {
                        // "code" wins over "status"; a non-numeric value keeps the HTTP code. For
                        // example, HTTP 401 with {"status":40300,"message":"x"} throws
                        // ApiException(40300, "x"). A missing message yields "", and
                        // ERROR_TOKEN_TIMEOUT always gets "token expired".
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("code")) {
                            responseCode = jsonObject.optInt("code", responseCode);
                            msg = jsonObject.optString("message");
                        } else if (jsonObject.has("status")) {
                            responseCode = jsonObject.optInt("status", responseCode);
                            msg = jsonObject.optString("message");
                        }
                        if (responseCode == PalmConstants.ERROR_TOKEN_TIMEOUT) msg = "token expired";
                    } catch (Exception ignored) {
                        // body is not JSON: keep the HTTP code and the default message
                    }
                    throw new ApiException(responseCode, msg);
                }
            }

        } catch (Exception ex) {
            // UnknownHostException logs only its message, ApiException is not logged, and anything
            // else logs a stack trace; all are rethrown unchanged.
            if (ex instanceof UnknownHostException) {
                PalmUtils.logger.e(ex.getMessage());
            } else if (!(ex instanceof ApiException)){
                PalmUtils.logger.e(Log.getStackTraceString(ex));
            }
            throw ex;
        } finally {
            // Runs on success and on every thrown path.
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return response;
    }

    /**
     * Same connection setup and response handling as doPost, but with no request body; the
     * parameters go into the query string instead.
     */
    public static String doGet(HttpClient client, String url, Map headers, Map params) throws Exception {
        String response = "";
        HttpURLConnection httpConn = null;
        try {
            // The query string is added only for a non-empty params map, so null or empty leaves
            // the URL as given.
            if (params != null && params.size() > 0) {
                url += "?" + PalmUtils.buildQueryString(params);
            }
            PalmUtils.logger.d("doGet url = " + url);
            URL connUrl = new URL(url);
            httpConn = (HttpURLConnection) connUrl.openConnection();
            if (httpConn instanceof HttpsURLConnection) {
                if (socketFactory == null) {
                    SSLContext context = SslHelper.getSslContext();
                    if (context != null) {
                        socketFactory = context.getSocketFactory();
                    }
                }
                if (socketFactory != null) {
                    ((HttpsURLConnection) httpConn).setSSLSocketFactory(socketFactory);
                    ((HttpsURLConnection)httpConn).setHostnameVerifier(SslHelper.hostnameVerifier);
                }
            }

            httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
            httpConn.setRequestProperty("accept", "*/*");
            httpConn.setInstanceFollowRedirects(false);
            if (headers != null && headers.size() > 0) {
                // The raw map's entries are cast, so keys and values must be Strings.
                for (Object entry: headers.entrySet()) {
                    Map.Entry<String, String> tmp = (Map.Entry) entry;
                    if (!TextUtils.isEmpty(tmp.getKey()) && !TextUtils.isEmpty(tmp.getValue())) {
                        httpConn.setRequestProperty(tmp.getKey(), tmp.getValue());
                    }

                }
            }
            httpConn.setRequestMethod("GET");
            httpConn.setReadTimeout(30000);
            httpConn.setConnectTimeout(30000);
            httpConn.setDoInput(true);
            // No body: with output on, Android sends the request as a POST.
            httpConn.setDoOutput(false);
            int responseCode  = httpConn.getResponseCode();
            PalmUtils.logger.d("doGet responseCode = " + responseCode);
            InputStream reader;
            BufferedReader rd;
            String line;
            StringBuilder responseSB;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = httpConn.getInputStream();

                rd = new BufferedReader(new InputStreamReader(reader, Charset.forName("UTF-8")));
                responseSB = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    responseSB.append(line);
                }
                rd.close();
                reader.close();
                response = responseSB.toString();
                PalmUtils.logger.d("doGet response = " + response);
            } else {
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                    response = httpConn.getHeaderField("Location");
                    PalmUtils.logger.d("doGet response = " + response);
                    Bundle bundle = PalmUtils.parseAuthResponse(response);
                    if (bundle != null) {
                        String code = bundle.getString("code", null);
                        String state = bundle.getString("state", null);
                        if (code == null) {
                            String errorCode = bundle.getString("errorCode");
                            int errCode = PalmConstants.ERROR_HTTP_REQ;
                            if (errorCode != null && errorCode.startsWith("400")) {
                                errCode = Integer.parseInt(errorCode);
                            }
                            String errMsg = bundle.getString("error_description");

                            throw new ApiException(errCode, errMsg);
                        } else {
                            JSONObject jsonObject = new JSONObject().put("code", code).put("state", state);
                            response = jsonObject.toString();
                        }
                    } else {
                        throw new ApiException(PalmConstants.ERROR_HTTP_REQ, "unknown server error");
                    }
                } else {
                    reader = httpConn.getErrorStream();
                    if (reader == null) {
                        // no body, as with 201 or 204: the HTTP code is the error
                        throw new ApiException(responseCode, "unknown server error");
                    }

                    rd = new BufferedReader(new InputStreamReader(reader, Charset.forName("UTF-8")));
                    responseSB = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        responseSB.append(line);
                    }
                    rd.close();
                    response = responseSB.toString();
                    PalmUtils.logger.d("doGet response = " + response);
                    String msg = "unknown server error";
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("code")) {
                            responseCode = jsonObject.optInt("code", responseCode);
                            msg = jsonObject.optString("message");
                        } else if (jsonObject.has("status")) {
                            responseCode = jsonObject.optInt("status", responseCode);
                            msg = jsonObject.optString("message");
                        }
                        if (responseCode == PalmConstants.ERROR_TOKEN_TIMEOUT) msg = "token expired";
                    }catch (Exception ignored) {
                        // body is not JSON: keep the HTTP code and the default message
                    }
                    throw new ApiException(responseCode, msg);
                }
            }

        } catch (Exception ex) {
            if (ex instanceof UnknownHostException) {
                PalmUtils.logger.e(ex.getMessage());
            } else if (!(ex instanceof ApiException)){
                PalmUtils.logger.e(Log.getStackTraceString(ex));
            }
            throw ex;
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return response;
    }

}
