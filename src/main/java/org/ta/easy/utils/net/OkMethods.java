package org.ta.easy.utils.net;

import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Builds a request body and passes OkHttp callbacks on to onParse or onError, posted to the main
 * looper so that subclasses can touch the UI.
 */
abstract class OkMethods extends ContentType implements Callback{

    private MultipartBody.Builder mMultipartBody = null;
    private RequestBody mBody = null;
    private Headers mHeaders = null;
    /**
     * The TreeMap keeps form fields in key order and keeps them across calls, so each addString
     * rebuilds the whole form body.
     */
    private final TreeMap<String,String> map = new TreeMap<>();

    protected String TAG = getClass().getSimpleName();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    protected OkMethods() {  }

    /**
     * Seteaza headers
     * @param headers - Headers.Builder
     */
    protected void addHeaders(Headers.Builder headers) {
        mHeaders = headers.build();
    }

    /**
     * Seteaza Multipart
     * @param parametr - parametrul
     * @param imageFile - numele fisierului
     * @param file - fisierul
     * @param mediaType - tipul fisierului(ex:MediaType.parse("image/jpeg"))
     */
    protected void add(String parametr,  String imageFile, File file, MediaType mediaType){
        // Each call starts a new multipart builder, so only the last file added stays in the body.
        mMultipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(parametr,  imageFile, RequestBody.create(mediaType, file));
    }

    /**
     * Seteaza parametrii pentru image file
     * @param parametr - parametrul
     * @param imageFile - numele fisierului
     * @param pathImage - fisierul
     */
    protected void addImageFile(String parametr,  String imageFile, File pathImage){
        add(parametr, imageFile, pathImage, MEDIA_TYPE_IMAGE_JPEG);
    }

    /**
     * Seteaza parametrii pentru zip file
     * @param parametr - parametrul
     * @param zipFile - numele fisierului
     * @param pathZip - fisierul
     */
    protected void addZipFile(String parametr,  String zipFile, File pathZip){
        add(parametr, zipFile, pathZip, APPLICATION_ZIP);
    }

    /**
     *
     * @param txtFile - fisier de tip txt
     */
    protected void addTextFile(File txtFile){
        // mBody holds a single body, so this call replaces any JSON or form body set earlier, and
        // later calls replace this one.
        mBody = RequestBody.create(MEDIA_TYPE_TEXT_MARKDOWN, txtFile);
    }


    /**
     * Seteaza body-ul JSON din JSONObject
     * @param jsonObject - JSONObject
     */
    protected void addJSON(JSONObject jsonObject){
        mBody = RequestBody.create(APPLICATION_JSON, jsonObject.toString());
    }


    /**
     * Seteaza parametrii
     * @param key - cheia
     * @param value - valoarea
     */
    protected void addString(String key, String value) {
        map.put(key, value);
        // Entries with null values are stored in the map but left out of the form.
        addStrings(map);
    }

    /**
     * Seteaza mai multi parametrii
     * @param map - Map<String,String>
     */
    protected void addStrings(Map<String,String> map) {
        FormBody.Builder formBody = new FormBody.Builder();
        for(String key : map.keySet()) {
            String value = map.get(key);
            if (value != null)
                formBody.add(key, value);
        }
        mBody = formBody.build();
    }

    /**
     * Get Multipart Body
     * @return MultipartBody.Builder
     */
    MultipartBody.Builder getMultipartBody() {
        return mMultipartBody;
    }

    /**
     * Get Body
     * @return RequestBody
     */
    RequestBody getBody() {
        return mBody;
    }

    /**
     * Get Headers
     * @return Headers
     */
    Headers getHeaders() {
        return mHeaders;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        // No HTTP status exists for a transport failure, so 303 is reported as the response code.
        gotException(e, 303);
    }

    @Override
    public void onResponse(Call call, final Response response)
            throws IOException {
        gotResponse(response);
    }

    private void gotException(final IOException e, final int code) {
        // A null exception is dropped without calling onError.
        if (e == null) return;
        if (mMainHandler == null)
            onError(e,code);
        else
            mMainHandler.post(new Runnable() {
                public void run() {
                    onError(e,code);
                }
            });
        e.printStackTrace();
    }

    private void gotResponse(final Response response)
            throws IOException {
        // A failed status does not stop processing. onError is posted first and onParse is still
        // called, so a subclass gets both for the same response.
        if(!response.isSuccessful())
            gotException(new IOException("Unexpected code " + response), response.code());

        final ResponseBody body = response.body();
        // The body is read here on the worker thread, because string() consumes the stream and
        // must not run on the main thread. The ResponseBody passed to onParse can no longer be
        // read.
        String str = null;
        if(body != null)
            str = body.string();

        final String contentType = response.header(
                "content-type", null);
        // The lookup takes the bare MIME type, without a charset or other parameter. With no
        // content-type header, contentType is null and the lookup gives a null ext.
        final String ext = MimeTypeMap.getSingleton()
                .getExtensionFromMimeType(contentType == null ? null : contentType.split(";")[0].trim());
        final String val = str;
        if(mMainHandler == null) {
            onParse(body, val, ext, response.code());

        }else{
            mMainHandler.post(new Runnable() {
                public void run() {
                    // The status code is read when the runnable runs, which works because
                    // response.code() does not depend on the body that was already read.
                    onParse(body, val, ext, response.code());
                }
            });
        }
    }

    /**
     * Raspunsul serverului
     * @param body - body response
     * @param str - continutul body-ului ca String
     * @param ext - extensia dedusa din content-type
     * @param responseCode - codul HTTP
     */
    protected abstract void onParse(ResponseBody body, String str, String ext, int responseCode);

    protected abstract void onError(IOException e, int responseCode);
}
