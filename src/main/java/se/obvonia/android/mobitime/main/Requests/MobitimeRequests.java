/*
 * Helps build requests for the BASEURI path. Two static helpers write the application id and
 * optional strings into a ProtocolBufferOutput. MobitimeProtocolBufferOutput extends that encoder
 * with a URL query string, which its public constructor starts with the region parameter. Each
 * write override passes the field and value to appendQuery first and then encodes them through the
 * superclass. getUrl joins the base URL with the query built so far.
 */
package se.obvonia.android.mobitime.main.Requests;

import se.obvonia.util.ProtocolBufferOutput;

public class MobitimeRequests {
    public static final String BASEURI = "/cgi/mtc";

    /**
     * Writes a fixed application identifier string under the given field number.
     */
    protected static void writeAppId(int field, ProtocolBufferOutput out)
    {
        out.write(field, "se.obvonia.android.mobitime.r.jlt");
    }

    /**
     * Calls the output's own writeIfNotNull, so on a MobitimeProtocolBufferOutput the overriding
     * null check runs.
     */
    protected static void writeIfNotNull(int field, String value, ProtocolBufferOutput out)
    {
        out.writeIfNotNull(field, value);
    }

    public static class MobitimeProtocolBufferOutput extends ProtocolBufferOutput
    {
        /**
         * Grows as parameters are added; the public constructor starts it with "?r=" followed by
         * the region.
         */
        private StringBuilder mSbQueryString;

        private String BASEURL;

        public MobitimeProtocolBufferOutput(String url, int region)
        {
            BASEURL = url;
            mSbQueryString = new StringBuilder();
            // The builder is never empty after this, so later addToQueryString calls add "&":
            // region 7 and then ("a", 1) give "?r=7&a=1".
            mSbQueryString.append("?r=").append(region);
        }

        public void addToQueryString(String key, Object value)
        {
            // The "?" branch runs only when the builder is empty, which happens with the private
            // constructors.
            if (mSbQueryString.length() == 0)
            {
                mSbQueryString.append("?");
            } else {
                mSbQueryString.append("&");
            }
            mSbQueryString.append(key);
            mSbQueryString.append('=');
            // The value goes in through String.valueOf without URL encoding, so a null value
            // appears as "null".
            mSbQueryString.append(value);
        }

        public String getUrl()
        {
            // For a base of "/cgi/mtc" and a query of "?r=7&a=1", this returns "/cgi/mtc?r=7&a=1".
            return String.format("%s%s", BASEURL, mSbQueryString.toString());
        }

        public String getQueryString() {
            return mSbQueryString.toString();
        }

        /**
         * These private constructors start with an empty query and leave BASEURL unset.
         */
        private MobitimeProtocolBufferOutput(){
            mSbQueryString = new StringBuilder();
        }
        private MobitimeProtocolBufferOutput(int size){
            super(size);
            mSbQueryString = new StringBuilder();
        }
        private MobitimeProtocolBufferOutput(byte[] buffer) {
            super(buffer);
            mSbQueryString = new StringBuilder();
        }

        private MobitimeProtocolBufferOutput(ProtocolBufferOutput pbo) {
            super(pbo);
            mSbQueryString = new StringBuilder();
        }

        /**
         * Each override calls appendQuery first and then returns the superclass result, so chained
         * writes keep working.
         */
        @Override
        public ProtocolBufferOutput write(int field, boolean value) {
            appendQuery(field, value);
            return super.write(field, value);
        }
        @Override
        public ProtocolBufferOutput write(int field, long value) {
            appendQuery(field, value);
            return super.write(field, value);
        }
        @Override
        public ProtocolBufferOutput writeU(int field, long value) {
            appendQuery(field, value);
            return super.writeU(field, value);
        }
        @Override
        public ProtocolBufferOutput write(int field, int[] values) {
            appendQuery(field, values);
            return super.write(field, values);
        }
        @Override
        public ProtocolBufferOutput writeS32(int field, int value) {
            appendQuery(field, value);
            return super.writeS32(field, value);
        }
        @Override
        public ProtocolBufferOutput writeS64(int field, long value) {
            appendQuery(field, value);
            return super.writeS64(field, value);
        }
        @Override
        public ProtocolBufferOutput writeFixed(int field, int value) {
            appendQuery(field, value);
            return super.writeFixed(field, value);
        }
        @Override
        public ProtocolBufferOutput writeFixed(int field, int[] values) {
            appendQuery(field, values);
            return super.writeFixed(field, values);
        }
        @Override
        public ProtocolBufferOutput write(int field, float value) {
            appendQuery(field, value);
            return super.write(field, value);
        }
        @Override
        public ProtocolBufferOutput writeFixed(int field, long value) {
            appendQuery(field, value);
            return super.writeFixed(field, value);
        }
        @Override
        public ProtocolBufferOutput write(int field, double value) {
            appendQuery(field, value);
            return super.write(field, value);
        }
        @Override
        public ProtocolBufferOutput write(int field, String value) {
            appendQuery(field, value);
            return super.write(field, value);
        }
        @Override
        public ProtocolBufferOutput writeIfNotNull(int field, String value) {
            if(value != null){
                appendQuery(field, value);
                return super.write(field, value);
            } else {
                return this;
            }
        }

        private void appendQuery(int field, Object value){
        }
    }
}
