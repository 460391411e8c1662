/*
 * Plain data holders for the common top-level fields of a gateway request body and for the nested
 * app and device block. Gson uses the snake_case field names directly as JSON keys. BaseRequest
 * fills both classes through their no-arg constructors and field assignment. The all-args
 * constructors set the same fields in declaration order.
 */
package com.caltanix.sdk.network.client;

/**
 * 网关 POST body 顶层字段（Bean）。
 *
 * {@code gw_std_data} 字段在 POJO 层是 JSON 编码后的字符串，
 * 组装 payload 时会先把 {@link GwStdData} 转成 JSON String 填入。
 */
public final class CommonParameters {

    /**
     * The field names are the JSON keys as written, so renaming a field changes the wire format.
     */
    public String os;
    public String game_id;
    public String fpid;
    public String device_id;
    public String environment;
    public String area;
    /** JSON 编码的 {@link GwStdData} 字符串（不是 JSON 对象）。 */
    public String gw_std_data;

    public CommonParameters() {
    }

    /**
     * Arguments map one to one onto the fields in the order they are declared.
     */
    public CommonParameters(String os,
                            String game_id,
                            String fpid,
                            String device_id,
                            String environment,
                            String area,
                            String gw_std_data) {
        this.os = os;
        this.game_id = game_id;
        this.fpid = fpid;
        this.device_id = device_id;
        this.environment = environment;
        this.area = area;
        this.gw_std_data = gw_std_data;
    }

    /**
     * {@code gw_std_data} 字段对应的子结构（Bean）。
     */
    public static final class GwStdData {
        /**
         * Null fields, such as bundle_id when there is no active context, are left out when
         * BaseRequest's Gson encodes this object.
         */
        public String sdk_version;
        public String game_version;
        public String bundle_id;
        public String os_version;
        public String model;
        public String time_zone;
        public String system_language;

        public GwStdData() {
        }

        /**
         * Arguments map one to one onto the fields in the order they are declared.
         */
        public GwStdData(String sdk_version,
                         String game_version,
                         String bundle_id,
                         String os_version,
                         String model,
                         String time_zone,
                         String system_language) {
            this.sdk_version = sdk_version;
            this.game_version = game_version;
            this.bundle_id = bundle_id;
            this.os_version = os_version;
            this.model = model;
            this.time_zone = time_zone;
            this.system_language = system_language;
        }
    }
}
