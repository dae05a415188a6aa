/*
 * Maps numeric result codes from setting tag/alias values to their Chinese descriptions, where 0
 * means success and the 600x codes name the rule that was broken.
 */
package cn.com.ixvivo.campus.util;

public enum ResponseCode {

    Success(0, "成功"),
    C6001(6001,"无效的设置，tag/alias 不应参数都为 null"),
    C6002(6002, "设置超时"),
    C6003(6003,"alias 字符串不合法"),
    C6004(6004,"alias超长。最多 40个字节"),
    C6005(6005,"某一个 tag 字符串不合法"),
    C6006(6006,"某一个 tag 超长。一个 tag 最多 40个字符"),
    C6007(6007,"tags 数量超出限制。最多 100个"),
    C6008(6008,"tag/alias 超出总长度限制。总长度最多 1K 字节");

    private int code;
    private String value;

    private ResponseCode(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans every constant in declaration order; returns null when no constant has the given code.
     */
    public static ResponseCode getResponseCode(int code) {
        for (ResponseCode rc : ResponseCode.values()) {
            if (rc.getCode() == code) {
                return rc;
            }
        }
        return null;
    }
}
