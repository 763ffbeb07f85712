/*
 * MongoDB 服务器的替身（stand-in），仅供测试与本地运行，不是真正的 MongoDB。
 */
package mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;

import io.netty.channel.Channel;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class MongoServerStub extends MemoryBackend {

    private final SecureRandom random = new SecureRandom();

    private final String username;

    private final byte[] salt = new byte[16];

    private final byte[] clientKey;

    private final byte[] storedKey;

    private final byte[] serverKey;

    /**
     * 每个连接 saslStart 之后的会话：完整 nonce、authMessage 的前两段
     */
    private final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();

    public MongoServerStub(String username, String password) throws GeneralSecurityException {
        this.username = username;
        this.random.nextBytes(this.salt);
        byte[] md5 = MessageDigest.getInstance("MD5").digest(bytes(username + ":mongo:" + password));
        String hex = String.format("%032x", new BigInteger(1, md5));
        PBEKeySpec spec = new PBEKeySpec(hex.toCharArray(), this.salt, 4096, 160);
        byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        this.clientKey = hmac(saltedPassword, "Client Key");
        this.storedKey = MessageDigest.getInstance("SHA-1").digest(this.clientKey);
        this.serverKey = hmac(saltedPassword, "Server Key");
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        // The user is accepted whichever database the command names, and the requested mechanism
        // is never read, whereas real MongoDB looks the user up in its authentication database.
        if ("saslStart".equals(command)) {
            return saslStart(channel, payload(query));
        }
        if ("saslContinue".equals(command)) {
            return saslContinue(channel, payload(query));
        }
        // Other commands run whether or not the connection has logged in, unlike a real MongoDB
        // with access control on, which rejects them from unauthenticated clients.
        return super.handleCommand(channel, database, command, query);
    }

    private Document saslStart(Channel channel, String payload) {
        String clientFirst = payload.substring("n,,".length());
        byte[] serverNonce = new byte[24];
        this.random.nextBytes(serverNonce);
        String nonce = clientFirst.split(",r=")[1] + Base64.getEncoder().encodeToString(serverNonce);
        String serverFirst = "r=" + nonce + ",s=" + Base64.getEncoder().encodeToString(this.salt) + ",i=4096";
        this.conversations.put(channel, new String[] { nonce, clientFirst + "," + serverFirst });
        return reply(false, serverFirst);
    }

    private Document saslContinue(Channel channel, String payload) {
        int proofAt = payload.lastIndexOf(",p=");
        if (proofAt < 0) {
            return reply(true, "");
        }
        String[] conversation = this.conversations.remove(channel);
        String withoutProof = payload.substring(0, proofAt);
        String authMessage = conversation[1] + "," + withoutProof;
        byte[] signature = hmac(this.storedKey, authMessage);
        byte[] expected = this.clientKey.clone();
        for (int i = 0; i < expected.length; i++) {
            expected[i] ^= signature[i];
        }
        byte[] proof = Base64.getDecoder().decode(payload.substring(proofAt + ",p=".length()));
        if (!authMessage.startsWith("n=" + this.username + ",r=") || !withoutProof.equals("c=biws,r=" + conversation[0])
                || !MessageDigest.isEqual(expected, proof)) {
            throw new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
        }
        return reply(false, "v=" + Base64.getEncoder().encodeToString(hmac(this.serverKey, authMessage)));
    }

    private static String payload(Document query) {
        return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
    }

    private static Document reply(boolean done, String payload) {
        return new Document("conversationId", 1).append("done", done)
                .append("payload", new BinData(bytes(payload))).append("ok", 1);
    }

    private static byte[] hmac(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(bytes(text));
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws GeneralSecurityException {
        new MongoServer(new MongoServerStub(args[1], args[2])).bind("localhost", Integer.parseInt(args[0]));
    }

}
