/*
 * The SDK's example: two context-free clients (GMSManager.createGMSInstance) log in to a GMS service, one
 * sends the other a peer message, the receiver prints what its listener got, and both log out.
 * Arguments: <service address> <appId> <appKey>. How to run it against the replacement in stubs/: README.md.
 */

import com.rz.gms.ErrorInfo;
import com.rz.gms.GMSManager;
import com.rz.gms.ResultCallback;
import com.rz.gms.SendMessageOptions;
import com.rz.gms.bean.LoginParams;
import com.rz.gms.client.GMSClient;
import com.rz.gms.client.GMSClientListener;
import com.rz.gms.connect.bean.EnvConfig;
import com.rz.gms.connect.bean.GMSMessage;
import com.rz.gms.connect.bean.Options;
import com.rz.gms.user.GMSAttributeWithState;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A runnable demo: two clients take turns on one message, and each asynchronous step is made
 * blocking so that the steps run in order.
 */
public class GmsExample {

    public static void main(String[] args) throws Exception {
        // The code reads exactly three positional arguments. With fewer, the array access throws
        // before any client is created.
        String service = args[0], appId = args[1], appKey = args[2];
        // Both listeners share this one latch. The first onMessageReceived on either client counts
        // it to zero and releases the wait below.
        CountDownLatch received = new CountDownLatch(1);
        // Both clients get the same Options instance, so both point at the same service address.
        Options options = new Options(new EnvConfig(service));
        GMSClient alice = GMSManager.INSTANCE.createGMSInstance(appId, options, listener("alice", received));
        GMSClient bob = GMSManager.INSTANCE.createGMSInstance(appId, options, listener("bob", received));

        LoginParams aliceParams = loginParams("alice", appId, appKey), bobParams = loginParams("bob", appId, appKey);
        // Each call blocks until its callback fires, so bob is logged in before alice sends to
        // him.
        call("alice logs in", cb -> alice.login(aliceParams, cb));
        call("bob logs in", cb -> bob.login(bobParams, cb));
        GMSMessage message = alice.createMessage("Hello, bob!");
        call("alice sends bob a message", cb -> alice.sendMessageToPeer("bob", message, new SendMessageOptions(false, false), cb));
        // await returns false after 10 seconds with no message. The program still goes on to log
        // both clients out.
        if (!received.await(10, TimeUnit.SECONDS)) {
            System.out.println("bob received nothing");
        }
        call("alice logs out", alice::logout);
        call("bob logs out", bob::logout);
        // Exits the JVM even if non-daemon threads started by the clients are still running.
        System.exit(0);
    }

    // The token is the MD5 hex of appId=<appId>&timestamp=<timestamp>&userId=<uid><appKey>, the timestamp in seconds.
    static LoginParams loginParams(String uid, String appId, String appKey) throws Exception {
        // One timestamp feeds both the hash and LoginParams, so the two always agree. For example,
        // 12345678 ms becomes 12345 s.
        long timeStamp = System.currentTimeMillis() / 1000;
        byte[] digest = MessageDigest.getInstance("MD5").digest(
                ("appId=" + appId + "&timestamp=" + timeStamp + "&userId=" + uid + appKey).getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, …) reads the 16 digest bytes as a positive number, and %032x pads with
        // leading zeros. So a digest starting with byte 0x0a still gives 32 hex digits, beginning
        // "0a".
        return new LoginParams(String.format("%032x", new BigInteger(1, digest)), uid, timeStamp);
    }

    /**
     * Turns a callback API into a blocking step: whichever of onSuccess or onFailure runs first
     * completes the future. If neither runs, result.get throws TimeoutException after 15 seconds.
     * That exception propagates out of main and skips the logouts.
     */
    static void call(String what, Consumer<ResultCallback<Void>> call) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        call.accept(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                result.complete("ok");
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                result.complete("failed, " + errorInfo);
            }
        });
        System.out.println(what + ": " + result.get(15, TimeUnit.SECONDS));
    }

    /**
     * Only onMessageReceived does anything; the other events are ignored. Messages after the first
     * still print, and countDown on a latch already at zero has no effect.
     */
    static GMSClientListener listener(String name, CountDownLatch received) {
        return new GMSClientListener() {
            @Override
            public void onMessageReceived(GMSMessage message, String peerId) {
                System.out.println(name + " received \"" + message.getText() + "\" from " + peerId);
                received.countDown();
            }

            @Override
            public void onConnectionStateChanged(int state, int reason) {
            }

            @Override
            public void onPeersOnlineStatusChanged(Map<String, Integer> peersStatus) {
            }

            @Override
            public void onPeersUserAttributesChanged(Map<String, ? extends List<GMSAttributeWithState>> peersAttributes) {
            }

            @Override
            public void onTokenExpired() {
            }
        };
    }
}
