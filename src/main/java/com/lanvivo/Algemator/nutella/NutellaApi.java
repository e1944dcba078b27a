package com.lanvivo.Algemator.nutella;

import d.g.f.j_2;
import d.h.a.b_2;
import d.h.a.d_2;

import h.d0;
import h.f_2;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import l.c0;
import l.c_2;
import l.e0;
import l.e_2;
import l.g_2;
import l.h_2;
import l.i_2;
import l.j0.a.a_2;
import l.k0.l_2;
import l.v;
import l.z;

/**
 * Builds a Retrofit-style client by hand and exposes the generated proxy as endpoints; all calls
 * share one HTTP client.
 */
public class NutellaApi {
    public final NutellaApi.Endpoints endpoints;

    public NutellaApi() {
        // Initialize logging.
        d_2.a_2 logging = new d_2.a_2();
        // Body-level logging records full request and response bodies, including the store id and
        // hash sent to the check.
        b_2 level = b_2.BODY;
        g.p.b.d_2.g(level, "level");
        logging.f = level;
        logging.c = 4;
        logging.d_4 = "Request";
        logging.e = "Response";
        d0.a_2 okHttpBuilder = new d0.a_2();
        d_2 interceptor = new d_2(logging, null);
        g.p.b.d_2.f(interceptor, "interceptor");
        okHttpBuilder.c.add(interceptor);
        d0 httpClient = new d0(okHttpBuilder);
        z platform = z.c;
        List<h_2.a_2> converterFactories =
                new ArrayList<>();
        List<e_2.a_2> adapterFactories =
                new ArrayList<>();

        // Initialize a retrofit wrapper.
        String baseUrl = "https://functions.example";
        Objects.requireNonNull(baseUrl, "baseUrl == null");
        g.p.b.d_2.f(baseUrl, "$this$toHttpUrl");
        h.z.a_2 urlBuilder = new h.z.a_2();
        urlBuilder.e(null, baseUrl);
        h.z httpUrl = urlBuilder.b();
        Objects.requireNonNull(httpUrl, "baseUrl == null");
        List<String> pathSegments = httpUrl.g_4;
        // Relative endpoint paths resolve only against a base whose last path segment is empty, so
        // the base URL must end in a slash.
        if (!"".equals(pathSegments.get(pathSegments.size() - 1))) {
            throw new IllegalArgumentException("baseUrl must end in /: " + httpUrl);
        }
        f_2.a_2 callFactory = Objects.requireNonNull(Objects.requireNonNull(httpClient, "client == null"), "factory == null");
        j_2 gson = new j_2();
        // Add the Gson converter.
        converterFactories.add(Objects.requireNonNull(new a_2(gson), "factory == null"));
        // This fallback never runs because callFactory was already checked for null, but it keeps
        // a client available if that check is removed.
        callFactory = callFactory != null ? callFactory : new d0();

        Executor callbackExecutor = platform.a();
        // Make a defensive copy of the adapters and add the default Call adapter.
        List<e_2.a_2> callAdapterFactories =
                new ArrayList<>(adapterFactories);
        i_2 defaultCallAdapterFactory = new i_2(callbackExecutor);
        // When the platform flag is set, an extra adapter factory goes before the executor-backed
        // default, so it is consulted first.
        callAdapterFactories.addAll(platform.a
                ? Arrays.asList(new e_2.a_2[]{g_2.a, defaultCallAdapterFactory})
                : Collections.<e_2.a_2>singletonList(defaultCallAdapterFactory));

        // Make a defensive copy of the converters.
        List<h_2.a_2> converterFactories2 =
                new ArrayList<>(
                        1 + converterFactories.size() + (platform.a ? 1 : 0));

        // Add the built-in converter factory first.
        converterFactories2.add(new c_2());
        converterFactories2.addAll(converterFactories);
        converterFactories2.addAll(platform.a
                ? Collections.<h_2.a_2>singletonList(v.a)
                : Collections.<h_2.a_2>emptyList());

        // The factory lists are frozen so the client cannot be changed after construction.
        List<h_2.a_2> unmodifiableList = Collections.unmodifiableList(converterFactories2);
        e0 retrofit =
                new e0(
                        callFactory,
                        httpUrl,
                        unmodifiableList,
                        Collections.unmodifiableList(callAdapterFactories),
                        callbackExecutor,
                        false);

        Class<Endpoints> apiInterface = Endpoints.class;
        if (!apiInterface.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        } else {
            // Walks the interface and all its super-interfaces, rejecting any that declare type
            // parameters, because generic declarations cannot be resolved to concrete call types.
            ArrayDeque<Class<?>> remaining = new ArrayDeque<>(1);
            remaining.add(apiInterface);
            while (!remaining.isEmpty()) {
                Class<?> candidate = remaining.removeFirst();
                if (candidate.getTypeParameters().length != 0) {
                    StringBuilder message = new StringBuilder("Type parameters are unsupported on ");
                    message.append(candidate.getName());
                    if (candidate != apiInterface) {
                        message.append(" which is an interface of ");
                        message.append(apiInterface.getName());
                    }
                    throw new IllegalArgumentException(message.toString());
                }
                Collections.addAll(remaining, candidate.getInterfaces());
            }

            // With eager validation on, each non-default, non-static method is parsed now, so a
            // bad declaration fails at construction instead of on first call.
            if (retrofit.f) {
                z methodPlatform = z.c;
                for (Method method : apiInterface.getDeclaredMethods()) {
                    if (!(methodPlatform.a && method.isDefault()) && !Modifier.isStatic(method.getModifiers())) {
                        retrofit.b(method);
                    }
                }
            }

            // The proxy turns each interface call into an HTTP call described by that method's
            // annotations.
            endpoints = (NutellaApi.Endpoints) Proxy.newProxyInstance(apiInterface.getClassLoader(), new Class[]{apiInterface}, new l.d0(retrofit, apiInterface));
        }
    }

    /**
     * Posts the store id and hash and hands the returned riddle to consumer, or any failure to
     * errorConsumer.
     */
    public void doWeHaveNutella(String storeId, String hash, c.k.k.a_2<String> consumer, c.k.k.a_2<Throwable> errorConsumer) {
        // The arguments are positional: the package name fills storeId, storeId fills nutellaType,
        // and hash fills voucherCode.
        NutellaApi.RequestBody requestBody = new NutellaApi.RequestBody("com.lanvivo.Algemator", storeId, hash);
        endpoints.doWeHaveNutella(requestBody).a0(new l.f_2<ResponseBody>() {
            @Override
            public void onResponse(l.d_2<ResponseBody> call, c0<ResponseBody> response) {
                // A successful status with an empty body leaves body null, so reading riddle would
                // throw inside the callback.
                if (response.a()) {
                    ResponseBody body = response.b;
                    consumer.accept(body.riddle);
                } else errorConsumer.accept(new Throwable("Unknown error! Please try again later."));
            }

            @Override
            public void onFailure(l.d_2<ResponseBody> call, Throwable t) {
                errorConsumer.accept(t);
            }
        });
    }

    public interface Endpoints {
        @l.k0.i_2({"Content-Type:application/json", "Accept:*/*"})
        @l_2("/doWeHaveNutella")
        l.d_2<ResponseBody> doWeHaveNutella(@l.k0.a_2 RequestBody request);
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
