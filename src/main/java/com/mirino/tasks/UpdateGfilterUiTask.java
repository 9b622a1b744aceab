/*
 * Downloads the icon of the GfilterUI in mGfilterUI, which must be set before doTask. It builds an
 * OkHttp request for that UI's IconUrl and saves the response to getIconPath().
 */
package com.mirino.tasks;

import com.mirino.beans.GfilterUI;

import okhttp3.Request;

public class UpdateGfilterUiTask extends CustomHttpTask {
    public GfilterUI mGfilterUI;

    @Override
    public CustomTaskRes doTask() {
        CustomTaskRes res = new CustomTaskRes();
        Request.Builder builder = new Request.Builder();
        builder.url(this.mGfilterUI.IconUrl);
        Request request = builder.build();
        if (!doHttpDownload(request, this.mGfilterUI.getIconPath())) {
            return res.setRetry(false);
        }
        return res.setResult(true);
    }
}
