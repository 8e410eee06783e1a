/*
 * Builds a user profile from a JSON object or through a builder, and exposes its fields by
 * getters. parse reads each text field trimmed with an empty default, keeps the raw email as the
 * user id, and turns each entry of the "links" array into a Link. The setters that parse uses pass
 * the image URL through UrlUtils.upgradeToHttps, while the builder writes fields directly without
 * that step. The private constructor leaves parse and the builder as the only ways to get an
 * instance.
 */
package com.valrorio.appviewer.user;

import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.utils.UrlUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private static final WhitelabelLogger log = WhitelabelLogger.getLogger("UserInfo");

    private String name;
    private String title;
    private String badge;
    private String imageUrl;
    private String info;
    private List<Link> links;
    // the user's e-mail, sent as the User-Email header of SSO requests
    private String userId;

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "name='" + name + '\'' +
                ", badge='" + badge + '\'' +
                ", imageURL='" + imageUrl + '\'' +
                ", info='" + info + '\'' +
                ", links=" + links +
                '}';
    }

    private UserInfo() {

    }

    public static UserInfo parse(JSONObject jsonUser) throws JSONException {
        UserInfo user = new UserInfo();
        user.setName(jsonUser.optString("name", "").trim());
        user.setBadge(jsonUser.optString("badge", "").trim());
        // has() checks only that the key exists, so "image" wins even when it is empty: {"image":
        // "", "picture": "a.png"} yields an empty URL, not a.png.
        if (jsonUser.has("image")) {
            user.setImageUrl(jsonUser.optString("image", "").trim());
        } else {
            user.setImageUrl(jsonUser.optString("picture", "").trim());
        }
        user.setInfo(jsonUser.optString("info", "").trim());
        // Unlike the other fields, the email is neither trimmed nor given a "" default, so a
        // missing email leaves userId null.
        user.userId = jsonUser.optString("email", null);

        List<Link> links = new ArrayList<>();
        JSONArray jsonLinks = jsonUser.optJSONArray("links");
        if (jsonLinks != null) {
            for (int i = 0; i < jsonLinks.length(); i++) {
                // An array element that is not an object makes getJSONObject throw JSONException,
                // which parse passes on to its caller.
                JSONObject linkObj = jsonLinks.getJSONObject(i);
                String linkString = linkObj.optString("link");
                if (linkString != null) {
                    // The prefix picks the link kind, and the text after the first slash is its
                    // id. "pages/lobby" gives page lobby, "placemark/p7" gives asset beacon p7,
                    // and anything else, an empty string included, gives a hosted web page. A
                    // prefixed string with no slash makes split(...)[1] throw
                    // ArrayIndexOutOfBoundsException.
                    if (linkString.startsWith("pages")) {
                        links.add(Link.newPage(linkString.split("/")[1], null, linkObj.optString("title")));
                    } else if (linkString.startsWith("placemark")) {
                        links.add(Link.newAssetBeacon(linkObj.optString("title"), linkString.split("/")[1]));
                    } else {
                        links.add(Link.newWebPage(linkObj.optString("title", ""), linkObj.optString("link", ""), Link.Mode.HOSTED));
                    }
                }
            }
        }

        user.setLinks(links);
        return user;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getInfo() {
        return info;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = UrlUtils.upgradeToHttps(imageUrl);
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public List<Link> getLinks() {
        return links;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }

    /**
     * Writes fields directly, so withImageUrl skips the https upgrade. build returns the same
     * instance every time, so later with calls change objects that were already built.
     */
    public static class UserInfoBuilder{
        UserInfo userInfo = new UserInfo();

        public UserInfoBuilder withBadge(String badge){
            userInfo.badge = badge;
            return this;
        }


        public UserInfoBuilder withImageUrl(String imageUrl){
            userInfo.imageUrl = imageUrl;
            return this;
        }

        public UserInfoBuilder withName(String name){
            userInfo.name = name;
            return this;
        }

        public UserInfoBuilder withTitle(String title){
            userInfo.title = title;
            return this;
        }

        public UserInfo build(){
            return userInfo;
        }
    }
}
