/*
 * Sends the two group-creating multipart requests through one cached Retrofit service. getService
 * builds that service against API's current endpoint and rebuilds it when the endpoint changes.
 * getMimeType gives the media type a caller puts on an image part. The converter factory turns
 * each JSON reply into its APIRes type by looking up that type's mapper by name.
 */
package com.melvodor.libnakamap.net.retrofit;

import android.webkit.MimeTypeMap;

import com.melvodor.libnakamap.net.API;
import com.melvodor.libnakamap.net.APIRes;
import com.melvodor.libnakamap.net.APIUtil;
import com.melvodor.libnakamap.net.endpoint.Endpoint;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The multipart calls that create a group with its icon and wallpaper, through Retrofit, on the
 * endpoint API uses. Replies are read by the mapper of their APIRes type.
 */
public class LobiApi {

    private LobiApi() {}

    public interface Service {
        /**
         * The quote in the part name closes Retrofit's name="..." in the Content-Disposition
         * header and adds filename="icon", so the image goes as a file part; the wallpaper part
         * works the same way.
         */
        @Multipart
        @POST("/1/public_groups")
        Call<APIRes.PostPublicGroups> postPublicGroups(
                @Part("platform") RequestBody platform,
                @Part("lang") RequestBody lang,
                @Part("token") RequestBody token,
                @Part("name") RequestBody name,
                @Part("description") RequestBody description,
                @Part("category") RequestBody category,
                @Part("game_uid") RequestBody gameUid,
                @Part("icon\"; filename=\"icon") RequestBody icon,
                @Part("wallpaper\"; filename=\"wallpaper") RequestBody wallpaper,
                @Part("approval") RequestBody approval);

        @Multipart
        @POST("/1/groups")
        Call<APIRes.PostGroups> postGroups(
                @Part("platform") RequestBody platform,
                @Part("lang") RequestBody lang,
                @Part("token") RequestBody token,
                @Part("name") RequestBody name,
                @Part("description") RequestBody description,
                @Part("icon\"; filename=\"icon") RequestBody icon,
                @Part("wallpaper\"; filename=\"wallpaper") RequestBody wallpaper,
                @Part("users") RequestBody users,
                @Part("approval") RequestBody approval);
    }

    private static Endpoint sEndpoint;
    private static Service sService;

    /** The service for the endpoint API uses now. */
    public static synchronized Service getService() {
        // Endpoints are compared by identity, so a new Endpoint object from API rebuilds the
        // service even when it is for the same server; synchronized keeps sEndpoint and sService
        // paired.
        if (sService == null || sEndpoint != API.getEndpoint()) {
            sEndpoint = API.getEndpoint();
            sService = new Retrofit.Builder()
                    .baseUrl(sEndpoint.getScheme() + "://" + sEndpoint.getAuthority() + "/")
                    .addConverterFactory(new MapperConverterFactory())
                    .build()
                    .create(Service.class);
        }
        return sService;
    }

    /** The media type of a file by its extension; application/octet-stream when unknown. */
    public static MediaType getMimeType(File file) {
        String name = file.getName();
        // Without a dot, lastIndexOf gives -1, so the whole name is the extension: "Photo.JPG"
        // gives "jpg", and "icon" gives "icon".
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return MediaType.parse(type == null ? "application/octet-stream" : type);
    }

    /** Reads a reply with the mapper that its APIRes type has (the nested class named TypeMapper). */
    private static final class MapperConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            final APIUtil.Mapper<JSONObject, ?> mapper;
            try {
                // For APIRes.PostGroups the binary name is "...APIRes$PostGroups", so this loads
                // APIRes's nested PostGroupsMapper; a parameterized type fails the Class cast.
                Class<?> mapperClass = Class.forName(((Class<?>) type).getName() + "Mapper");
                mapper = (APIUtil.Mapper<JSONObject, ?>) mapperClass.getMethod("getInstance").invoke(null);
            } catch (ReflectiveOperationException | ClassCastException e) {
                // Null tells Retrofit that this factory can't convert the type, so Retrofit asks
                // the next factory.
                return null;
            }
            return body -> {
                try {
                    // The whole body is read as one string; a JSON error becomes an IOException,
                    // so the call fails like a network error.
                    return mapper.map(new JSONObject(body.string()));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            };
        }
    }
}
