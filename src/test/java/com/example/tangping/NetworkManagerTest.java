/*
 * Checks how NetworkManager turns an HTTP answer into an ApiResponse or an error, with no server
 * involved. send swaps in an OkHttpClient whose interceptor answers every request with the given
 * code and JSON body. It then waits up to 10 seconds for the callback. Success yields the parsed
 * ApiResponse and failure an error-prefixed string, so tests tell the two apart by the returned
 * type.
 */
package com.example.tangping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.example.tangping.request.ApiResponse;
import com.example.tangping.request.MentaResponse;
import com.example.tangping.request.MyCallback;
import com.example.tangping.request.NetworkManager;
import com.example.tangping.request.SetLogApi;

import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * How NetworkManager reads an answer, with the answer given by the test.
 */
public class NetworkManagerTest extends AppTestBase {

    private Object send(int code, String body) throws Exception {
        // Any concrete NetworkManager will do; SetLogApi is built with fixed arguments.
        NetworkManager api = new SetLogApi("T", "text", "method", app, "0", "");
        // The interceptor returns its own response without calling chain.proceed, so no connection
        // is opened.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("answer")
                .body(ResponseBody.create(body, MediaType.get("application/json"))).build()).build();
        // client is private, so it is replaced by reflection; if it is renamed,
        // NoSuchFieldException fails the test.
        java.lang.reflect.Field field = NetworkManager.class.getDeclaredField("client");
        field.setAccessible(true);
        field.set(api, client);
        CompletableFuture<Object> answer = new CompletableFuture<>();
        api.sendRequest(MentaResponse.class, new MyCallback<ApiResponse<MentaResponse>>() {
            @Override
            public void onSuccess(ApiResponse<MentaResponse> response) {
                answer.complete(response);
            }

            @Override
            public void onError(String errorMessage) {
                answer.complete("error: " + errorMessage);
            }
        });
        // get throws TimeoutException if neither callback runs within 10 s.
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void answerIsParsedIntoTheResponseType() throws Exception {
        @SuppressWarnings("unchecked")
        ApiResponse<MentaResponse> response = (ApiResponse<MentaResponse>) send(200, "{\"errcode\":0,\"errMsg\":\"ok\","
                + "\"now\":1700000000,\"data\":{\"countDevice\":3,\"countUser\":2,\"config\":{\"slide_ad_money\":\"0.5\"}}}");
        assertEquals(0, response.getErrcode());
        assertEquals("ok", response.getErrMsg());
        assertEquals(1700000000L, response.getNow());
        assertEquals(3, response.getData().countDevice);
        assertEquals("0.5", response.getData().config.slide_ad_money);
    }

    @Test
    public void answerWithoutObjectDataHasNullData() throws Exception {
        // A data of null or an array both end as null data, and a missing data field does too.
        assertNull(((ApiResponse<?>) send(200, "{\"errcode\":4,\"errMsg\":\"max\",\"now\":1,\"data\":null}")).getData());
        assertNull(((ApiResponse<?>) send(200, "{\"errcode\":0,\"errMsg\":\"ok\",\"now\":1,\"data\":[]}")).getData());
        ApiResponse<?> noData = (ApiResponse<?>) send(200, "{\"errcode\":1,\"errMsg\":\"login\",\"now\":1}");
        assertEquals(1, noData.getErrcode());
        assertNull(noData.getData());
    }

    @Test
    public void failedAndUnreadableAnswersAreErrors() throws Exception {
        // A non-2xx code gives the fixed message "Network request failed".
        assertEquals("error: Network request failed", send(500, "{}"));
        assertEquals("error: Network request failed", send(404, ""));
        // Unreadable JSON and an answer without errcode also reach onError; only the type is
        // checked because the message text varies.
        assertEquals(String.class, send(200, "not json").getClass());
        assertEquals(String.class, send(200, "{\"errMsg\":\"no errcode\"}").getClass());
    }
}
