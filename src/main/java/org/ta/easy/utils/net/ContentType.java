package org.ta.easy.utils.net;

import okhttp3.MediaType;

/**
 * Media types of the bodies OkMethods can build. Sits between OkClient and OkMethods, so every
 * query also inherits the shared client.
 */
abstract class ContentType extends OkClient {

    /**
     * MediaType.parse returns null for a malformed string. These literals are well-formed, so
     * every constant is set.
     */
    static final MediaType MEDIA_TYPE_IMAGE_JPEG = MediaType.parse("image/jpeg");
    static final MediaType APPLICATION_ZIP = MediaType.parse("application/zip");
    static final MediaType MEDIA_TYPE_TEXT_MARKDOWN = MediaType.parse("text/markdown");
    static final MediaType APPLICATION_JSON = MediaType.parse("application/json");

    ContentType() {  }
}
