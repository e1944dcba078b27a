/*
 * Sends a JSON POST through Retrofit and OkHttp and turns the answer into a single string or an
 * error. The constructor builds the client and the generated proxy once. Each doWeHaveNutella call
 * queues an asynchronous request and reports back through exactly one of two consumers. Gson maps
 * RequestBody and ResponseBody to and from JSON by their public field names.
 */
package com.lanvivo.Algemator.nutella;

import androidx.core.util.Consumer;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * Builds a Retrofit client and exposes the generated proxy as endpoints; all calls
 * share one HTTP client.
 */
public class NutellaApi {
    public final NutellaApi.Endpoints endpoints;

    public NutellaApi() {
        // Initialize logging.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY level logs full request and response bodies, headers included.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).build();

        // Initialize a retrofit wrapper. The check's server is a setting that points at this
        // machine (system property nutella.baseUrl); the base URL must end in a slash.
        String baseUrl = System.getProperty("nutella.baseUrl", "http://127.0.0.1/");
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                // Add the Gson converter.
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        // Retrofit generates the Endpoints implementation from the annotations below.
        endpoints = retrofit.create(Endpoints.class);
    }

    public void doWeHaveNutella(String storeId, String hash, Consumer<String> consumer, Consumer<Throwable> errorConsumer) {
        // Arguments go to the constructor by position: the package string fills the storeId field,
        // the passed storeId fills nutellaType, and hash fills voucherCode.
        NutellaApi.RequestBody requestBody = new NutellaApi.RequestBody("com.lanvivo.Algemator", storeId, hash);
        endpoints.doWeHaveNutella(requestBody).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a 2xx status counts as success; any other status gives the fixed error
                // message, and the server's body is dropped.
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    // Only the riddle field is passed on; message is ignored.
                    consumer.accept(body.riddle);
                } else errorConsumer.accept(new Throwable("Unknown error! Please try again later."));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Called for transport failures, such as no connection, a timeout or a conversion
                // error.
                errorConsumer.accept(t);
            }
        });
    }

    public interface Endpoints {
        @Headers({"Content-Type:application/json", "Accept:*/*"})
        @POST("/doWeHaveNutella")
        Call<ResponseBody> doWeHaveNutella(@Body RequestBody request);
    }

    public static class RequestBody {
        public String storeId;
        public String nutellaType;
        public String voucherCode;

        public RequestBody(String storeId, String nutellaType, String voucherCode) {
            this.storeId = storeId;
            this.nutellaType = nutellaType;
            this.voucherCode = voucherCode;
        }
    }

    public static class ResponseBody {
        public String message;
        public String riddle;
    }
}
