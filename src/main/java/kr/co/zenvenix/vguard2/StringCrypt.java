package kr.co.zenvenix.vguard2;

/**
 * Stand-in: decodes nothing. It holds no key and no cipher and hands its argument back unchanged,
 * so an app sets VGuardClient.endpoint to its server itself.
 */
public class StringCrypt {
    public static String decrypt(String text) {
        return text;
    }
}
