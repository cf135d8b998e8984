/*
 * Fetches the sticker catalogue from a signed URL on the resource domain, choosing the Korean file
 * when the current language is exactly "ko" and the English file for every other language.
 */
package com.peldavo.touchclass.api.request;

import com.peldavo.touchclass.api.ApiCall;
import com.peldavo.touchclass.api.ApiProvider;
import com.peldavo.touchclass.util.SecureUtil;
import com.peldavo.touchclass.util.TCLocale;
import com.peldavo.touchclass.util.TCURL;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.Url;

public class StickerRequest {
    private static Service cpService() {
        return new ApiProvider(TCURL.getCpDomain()).get(Service.class);
    }

    public static ApiCall<Map> stickerList() {
        String url;
        if (TCLocale.getCurrentLanguage().equals("ko")) {
            url = SecureUtil.getSignedUrl(String.format("%s/sticker/total-ko.txt", TCURL.getResourceDomain()), 90000L);
        } else {
            url = SecureUtil.getSignedUrl(String.format("%s/sticker/total-en.txt", TCURL.getResourceDomain()), 90000L);
        }
        // The signed absolute URL passed as @Url replaces the cp base domain, so cpService() only
        // supplies the configured client.
        return cpService().stickerList(url);
    }

    interface Service {
        @GET
        ApiCall<Map> stickerList(@Url String url);
    }
}
