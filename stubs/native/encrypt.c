/*
 * Stand-in for the app's `encrypt` native library (System.loadLibrary("encrypt") in EncryptUtil).
 * aesDecode(enciv, body): AES-128-CBC decryption with PKCS#7 padding, the stand-in's own key
 * (shared with standin.server.StandInServer, which encrypts the server list), the IV given as the
 * 32 hex digits of the Enciv header. Returns the plaintext, or null when the input does not decrypt.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* The key StandInServer.KEY encrypts with. */
static const uint8_t KEY[16] = "standin-aes-key!";

static uint8_t sbox[256], inv_sbox[256];

static uint8_t xtime(uint8_t x) { return (uint8_t)((x << 1) ^ ((x & 0x80) ? 0x1b : 0)); }

static uint8_t mul(uint8_t a, uint8_t b) {
    uint8_t r = 0;
    while (b) {
        if (b & 1) r ^= a;
        a = xtime(a);
        b >>= 1;
    }
    return r;
}

/* S-box from the multiplicative inverse in GF(2^8) and the affine map. */
static void init_sbox(void) {
    for (int i = 0; i < 256; i++) {
        uint8_t inv = 0;
        for (int j = 1; j < 256 && i; j++) {
            if (mul((uint8_t)i, (uint8_t)j) == 1) { inv = (uint8_t)j; break; }
        }
        uint8_t s = inv;
        for (int k = 1; k <= 4; k++) s ^= (uint8_t)((inv << k) | (inv >> (8 - k)));
        s ^= 0x63;
        sbox[i] = s;
        inv_sbox[s] = (uint8_t)i;
    }
}

static void expand_key(const uint8_t *key, uint8_t rk[176]) {
    memcpy(rk, key, 16);
    uint8_t rcon = 1;
    for (int i = 16; i < 176; i += 4) {
        uint8_t t[4];
        memcpy(t, rk + i - 4, 4);
        if (i % 16 == 0) {
            uint8_t u = t[0];
            t[0] = sbox[t[1]] ^ rcon;
            t[1] = sbox[t[2]];
            t[2] = sbox[t[3]];
            t[3] = sbox[u];
            rcon = xtime(rcon);
        }
        for (int k = 0; k < 4; k++) rk[i + k] = rk[i - 16 + k] ^ t[k];
    }
}

static void decrypt_block(uint8_t s[16], const uint8_t rk[176]) {
    for (int i = 0; i < 16; i++) s[i] ^= rk[160 + i];
    for (int round = 9; round >= 0; round--) {
        uint8_t t[16];
        /* inverse shift rows (state is column-major) and inverse substitution */
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++) t[((c + r) % 4) * 4 + r] = inv_sbox[s[c * 4 + r]];
        for (int i = 0; i < 16; i++) s[i] = t[i] ^ rk[round * 16 + i];
        if (round == 0) break;
        for (int c = 0; c < 4; c++) {
            uint8_t *col = s + c * 4, a0 = col[0], a1 = col[1], a2 = col[2], a3 = col[3];
            col[0] = mul(a0, 14) ^ mul(a1, 11) ^ mul(a2, 13) ^ mul(a3, 9);
            col[1] = mul(a0, 9) ^ mul(a1, 14) ^ mul(a2, 11) ^ mul(a3, 13);
            col[2] = mul(a0, 13) ^ mul(a1, 9) ^ mul(a2, 14) ^ mul(a3, 11);
            col[3] = mul(a0, 11) ^ mul(a1, 13) ^ mul(a2, 9) ^ mul(a3, 14);
        }
    }
}

static int hex(int c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

JNIEXPORT jbyteArray JNICALL
Java_com_valtetor_proxy_utils_EncryptUtil_00024Companion_aesDecode(JNIEnv *env, jobject thiz,
                                                                   jbyteArray enciv, jbyteArray body) {
    if (enciv == NULL || body == NULL) return NULL;
    jsize ivLen = (*env)->GetArrayLength(env, enciv), len = (*env)->GetArrayLength(env, body);
    if (ivLen != 32 || len == 0 || len % 16 != 0) return NULL;
    uint8_t ivHex[32], iv[16];
    (*env)->GetByteArrayRegion(env, enciv, 0, 32, (jbyte *)ivHex);
    for (int i = 0; i < 16; i++) {
        int hi = hex(ivHex[2 * i]), lo = hex(ivHex[2 * i + 1]);
        if (hi < 0 || lo < 0) return NULL;
        iv[i] = (uint8_t)(hi << 4 | lo);
    }
    if (!sbox[0]) init_sbox();
    uint8_t rk[176];
    expand_key(KEY, rk);
    uint8_t *data = malloc((size_t)len);
    if (data == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, body, 0, len, (jbyte *)data);
    uint8_t prev[16], cur[16];
    memcpy(prev, iv, 16);
    for (jsize off = 0; off < len; off += 16) {
        memcpy(cur, data + off, 16);
        decrypt_block(data + off, rk);
        for (int i = 0; i < 16; i++) data[off + i] ^= prev[i];
        memcpy(prev, cur, 16);
    }
    int pad = data[len - 1];
    jbyteArray out = NULL;
    if (pad >= 1 && pad <= 16) {
        int ok = 1;
        for (int i = 0; i < pad; i++) ok &= data[len - 1 - i] == pad;
        if (ok) {
            out = (*env)->NewByteArray(env, len - pad);
            if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, len - pad, (jbyte *)data);
        }
    }
    free(data);
    return out;
}
