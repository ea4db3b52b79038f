/*
 * Sends requests to the app's server on AsyncTask background threads and reports each outcome to
 * one shared callback. doHttpAction adds the current user's id and the app version, then builds
 * the URL from the configured endpoint. doRawHttpAction sends the map as given to a full URL. Both
 * run an APITask, which does a GET or POST with HttpURLConnection and parses the body as JSON.
 * upload instead posts a multipart file through the Apache HTTP client. Results arrive on the main
 * thread in onPostExecute, where the JSON result flag, the status code or raw mode decides between
 * success and failed.
 */
package com.jaldeza.chuanmai.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.jaldeza.chuanmai.common.APICallback;
import com.jaldeza.chuanmai.common.Config;
import com.jaldeza.chuanmai.model.User;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class APIManager {
    /**
     * Created lazily on the first getInstance call; every later call returns the same object, so
     * the callback below is shared by all requests.
     */
    private static APIManager instance;
    /**
     * Read when a request finishes, not when it starts. If a new callback is set before an earlier
     * request completes, the earlier result goes to the new callback.
     */
    private APICallback callback = null;

    public static APIManager getInstance() {
        if (instance == null) {
            instance = new APIManager();
        }

        return instance;
    }

    public void setCallback(APICallback callback) {
        this.callback = callback;
    }

    @SuppressLint("StaticFieldLeak")
    public void upload(final File file) {
        // doInBackground makes the network call and parses the JSON off the main thread, and
        // onPostExecute then delivers the result on the main thread.
        new AsyncTask<Void, Void, Boolean>() {
            private JSONObject result = null;

            protected void onPreExecute() {
            }

            protected Boolean doInBackground(Void... empty) {
                HttpClient httpClient = new DefaultHttpClient();
                try {
                    // The list stays empty, so the form entity is empty and the text-body loop
                    // below adds nothing.
                    List<NameValuePair> param = new ArrayList<NameValuePair>();
                    HttpEntity reqEntity = new UrlEncodedFormEntity(param);
                    HttpPost httpPost = new HttpPost(String.format("%s%s", Config.API_ENDPOINT, "/upload"));
                    HttpResponse response;

                    // With no file, an empty form body is posted. Otherwise a browser-compatible
                    // multipart body carries the file under the part name "file".
                    if (file == null) {
                        httpPost.setEntity(reqEntity);
                        response = httpClient.execute(httpPost);
                    } else {
                        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                        multipartEntityBuilder.addBinaryBody("file", file);
                        for (int i = 0; i < param.size(); i++) {
                            NameValuePair keyValue = param.get(i);
                            multipartEntityBuilder.addTextBody(keyValue.getName(), keyValue.getValue());
                        }
                        httpPost.setEntity(multipartEntityBuilder.build());
                        response = httpClient.execute(httpPost);
                    }

                    HttpEntity resEntity = response.getEntity();
                    InputStream inputStream = resEntity.getContent();

                    if (inputStream == null) {
                        Log.d("[APITask] requestAPI", "No input stream prepared!");
                        return false;
                    }

                    String result = ConvertInputStreamToString(inputStream);

                    // Any failure before this point, including a missing stream or malformed JSON,
                    // leaves result null, which onPostExecute reports as failed with code 0.
                    this.result = new JSONObject(result);
                } catch (Exception e) {
                    Log.e("[APITask] requestAPI", e.toString());
                    return false;
                } finally {
                    // Runs on every path, including the early returns, and releases the client's
                    // connections.
                    httpClient.getConnectionManager().shutdown();
                }

                return true;
            }

            // readLine drops line breaks, so lines are joined with no separator. The stream is
            // closed in every case, and read errors are logged and rethrown.
            private String ConvertInputStreamToString(InputStream inputStream) throws IOException {
                BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
                StringBuilder result = new StringBuilder();
                String line;

                try {
                    while ((line = bufferedReader.readLine()) != null)
                        result.append(line);
                } catch (IOException e) {
                    Log.e("[APITask] ConvertInput", e.toString());
                    throw e;
                } finally {
                    inputStream.close();
                }

                return result.toString();
            }

            // The success flag is ignored and only the parsed JSON decides the outcome. No JSON
            // gives failed(0, null), a truthy result key gives success, and anything else gives
            // failed(-1, map).
            @Override
            protected void onPostExecute(final Boolean success) {
                if (callback != null) {
                    if (this.result == null) {
                        callback.failed(0, null);
                    } else {
                        Map resultMap = Utils.toMap(this.result);

                        if (Utils.parseBoolean(resultMap.get("result"))) {
                            callback.success(resultMap);
                        } else {
                            callback.failed(-1, resultMap);
                        }
                    }
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Adds the current user's id (0 while a blank user is loaded) and the app version to reqObj. A
     * caller's map is changed in place, and a null map is replaced by a new one.
     */
    public void doHttpAction(String apiPath, String reqType, Map<String,Object> reqObj) {
        User currentUser = UserSettings.instance().currentUser();
        if (reqObj == null) {
            reqObj = new HashMap<>();
        }

        reqObj.put("user_id", currentUser.id);
        reqObj.put("app_version", Config.APP_VERSION);

        new APITask(apiPath, reqType, reqObj).execute((Void)null);
    }

    /**
     * Uses the constructor whose parameter order (url, map, method) selects raw mode, so the URL
     * is used as given and nothing is added to the map.
     */
    public void doRawHttpAction(String apiPath, String reqType, Map<String,Object> reqObj) {
        new APITask(apiPath, reqObj, reqType).execute((Void)null);
    }

    /**
     * Carries one request's target, method and parameters. After doInBackground, it holds the
     * parsed JSON in result and an outcome code in status.
     */
    @SuppressLint("StaticFieldLeak")
    private class APITask extends AsyncTask<Void, Void, Boolean> {
        private JSONObject result = null;
        private String apiURL;
        private String method;
        private Map<String,Object> reqObject;
        // Raw actions take a full URL and pass any JSON response to success
        private boolean rawAction = false;
        /**
         * Outcome codes: 0 when a body was parsed as JSON, 2 when the body was not JSON, and -1
         * when the request threw. onCancelled reports 3 separately.
         */
        private int status = 0;

        APITask(String path, String method, Map<String,Object> object) {
            this.method = method;
            this.apiURL = String.format("%s%s", Config.API_ENDPOINT, path);
            this.reqObject = object;
            this.rawAction = false;
        }

        APITask(String url, Map<String,Object> object, String method) {
            this.method = method;
            this.apiURL = url;
            this.reqObject = object;
            this.rawAction = true;
        }

        @Override
        protected Boolean doInBackground(Void... empty) {
            // Only the exact string "GET" selects a GET; any other method, such as "PUT", is sent
            // as a POST. The method always returns true, so onPostExecute relies on result and
            // status instead.
            if (this.method.equals("GET")) {
                this.status = this.doGetRequest();
            } else {
                this.status = this.doPostRequest();
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (callback != null) {
                if (this.result == null) {
                    callback.failed(this.status, null);
                } else {
                    Map resultMap = Utils.toMap(this.result);
                    // Raw actions pass any parsed JSON to success, even a body read from an error
                    // response. Other actions need a truthy result key, or else get failed(-1,
                    // map). When no JSON was parsed, the status (2 or -1) is reported.
                    if (rawAction) {
                        callback.success(resultMap);
                    } else {
                        if (Utils.parseBoolean(resultMap.get("result"))) {
                            callback.success(resultMap);
                        } else {
                            callback.failed(-1, resultMap);
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (callback != null) {
                callback.failed(3, null);
            }
        }

        private int doGetRequest() {
            HttpURLConnection urlConnection;
            InputStream in;
            String result;

            try {
                // The parameters travel in the query string and are appended after "?" only when
                // that string is non-empty.
                String request = Utils.mapToQueryString(reqObject);

                String urlString = this.apiURL;
                if (!Utils.isEmpty(request)) {
                    urlString += "?" + request;
                }

                URL apiURL = new URL(urlString);
                urlConnection = (HttpURLConnection)apiURL.openConnection();
                urlConnection.setRequestProperty("Accept","application/json");
                urlConnection.setRequestProperty("Content-type","application/json");
                // The token is read from UserSettings when the request runs, so a login that
                // completes before then is picked up.
                urlConnection.setRequestProperty("Authorization", "Bearer " + UserSettings.instance().apiToken);
                urlConnection.setRequestMethod("GET");

                int status = urlConnection.getResponseCode();
                // Codes below 400 are read from the normal stream, and codes of 400 or above from
                // the error stream. Both bodies are parsed the same way, so a JSON error reply
                // still reaches onPostExecute.
                if (status < HttpURLConnection.HTTP_BAD_REQUEST) {
                    in = urlConnection.getInputStream();
                    result = ConvertInputStreamToString(in);

                    try {
                        this.result = new JSONObject(result);
                    } catch (Exception e) {
                        Log.e("[APITask] GET", this.apiURL + " : Parsing JSON error!");
                        Log.e("[APITask] RESULT", result);
                        return 2;
                    }
                } else {
                    in = urlConnection.getErrorStream();
                    result = ConvertInputStreamToString(in);

                    try {
                        this.result = new JSONObject(result);
                    } catch (Exception e) {
                        Log.e("[APITask] GET", this.apiURL + " : Parsing JSON error!");
                        Log.e("[APITask] ERROR", result);
                        return 2;
                    }
                }

                return 0;
            } catch (Exception e) {
                Log.e("[APITask] REQ API", e.toString());
                return -1;
            }
        }

        private int doPostRequest() {
            HttpURLConnection con;
            InputStream in;
            String result;

            try {
                URL apiURL = new URL(this.apiURL);
                con = (HttpURLConnection) apiURL.openConnection();
                con.setRequestMethod("POST");
                con.setRequestProperty("Authorization", "Bearer " + UserSettings.instance().apiToken);
                con.setDoInput(true);
                con.setDoOutput(true);

                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                // The parameters are written in the same query-string form that GET uses, encoded
                // as UTF-8.
                writer.write(Utils.mapToQueryString(reqObject));
                writer.flush();
                // The writer and stream are closed before getResponseCode, which sends the request
                // and waits for the reply.
                writer.close();
                os.close();

                int status = con.getResponseCode();
                if (status < HttpURLConnection.HTTP_BAD_REQUEST) {
                    in = con.getInputStream();
                    result = ConvertInputStreamToString(in);

                    try {
                        this.result = new JSONObject(result);
                    } catch (Exception e) {
                        Log.e("[APITask] POST", this.apiURL + " : Parsing JSON error!");
                        Log.e("[APITask] RESULT", result);
                        return 2;
                    }
                } else {
                    in = con.getErrorStream();
                    result = ConvertInputStreamToString(in);

                    try {
                        this.result = new JSONObject(result);
                    } catch (Exception e) {
                        Log.e("[APITask] POST", this.apiURL + " : Parsing JSON error!");
                        Log.e("[APITask] ERROR", result);
                        return 2;
                    }
                }

                return 0;
            } catch (Exception e) {
                Log.e("[APITask] REQ API", e.toString());
                return -1;
            }
        }

        private String ConvertInputStreamToString(InputStream inputStream) throws IOException {
            BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
            StringBuilder result = new StringBuilder();
            String line;

            try {
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
            } catch (IOException e) {
                Log.e("[APITask] ConvertInput", e.toString());
                throw e;
            } finally {
                inputStream.close();
            }

            return result.toString();
        }
    }
}
