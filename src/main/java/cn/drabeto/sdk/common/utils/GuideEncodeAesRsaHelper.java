package cn.drabeto.sdk.common.utils;

import android.text.TextUtils;
import android.util.Base64;

import cn.drabeto.sdk.entity.GuildBaseInfo;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA-encrypts sensitive fields for an https API_URL with the public key given in the manifest's
 * meta-data RSA_PUBLIC_KEY (Base64 X.509). Without a key, or for empty input, encode returns null
 * and the field is sent as it is.
 */
public class GuideEncodeAesRsaHelper {
    private static GuideEncodeAesRsaHelper instance;

    public static synchronized GuideEncodeAesRsaHelper getInstance() {
        if (instance == null) {
            instance = new GuideEncodeAesRsaHelper();
        }
        return instance;
    }

    public String encode(String text) {
        String key = GuildBaseInfo.getInstance().getMetaUrl("RSA_PUBLIC_KEY");
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(key)) {
            return null;
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.e("GuideEncodeAesRsaHelper", e.toString());
            return null;
        }
    }
}
