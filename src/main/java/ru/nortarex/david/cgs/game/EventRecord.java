/*
 * Holds one logged event outcome and converts it to and from a single '|'-separated string. pack
 * writes eleven numeric fields, then the lengths of the four strings, then the four strings joined
 * with no separator; unpack reverses this and returns null on any malformed input.
 */
package ru.nortarex.david.cgs.game;

public class EventRecord {
        public int seq;
        public int day;
        public int outcome;

        public float success;
        public float civilWar;
        public float roll;

        public float support;
        public int influence;
        public int relation;
        public float infamy;
        public float armyLoss;

        public String targetName;
        public String formId;
        public String oldFormId;
        public String rebelName;

        private static final String SEP = "|";

        /**
         * Only the first 15 separators are located, so the strings after them may themselves
         * contain '|'. The declared lengths must be non-negative and sum exactly to the remaining
         * text, which keeps every substring below in bounds. Example: target "A|B" and formId "X"
         * pack as ...|3|1|0|0|A|BX, and the lengths split "A|BX" back into "A|B" and "X".
         */
        public static EventRecord unpack(String v) {
            if (v == null) return null;
            int[] idx = new int[15];
            int o = 0;
            for (int i = 0; i < 15; i++) {
                o = v.indexOf(SEP, o);
                idx[i] = o;
                if (o < 0) return null;
                o++;
            }
            try {
                EventRecord r = new EventRecord();
                r.seq        = Integer.parseInt(v.substring(0,       idx[0]));
                r.day        = Integer.parseInt(v.substring(idx[0]+1, idx[1]));
                r.outcome    = Integer.parseInt(v.substring(idx[1]+1, idx[2]));
                r.success    = Float.parseFloat(v.substring(idx[2]+1, idx[3]));
                r.civilWar   = Float.parseFloat(v.substring(idx[3]+1, idx[4]));
                r.roll       = Float.parseFloat(v.substring(idx[4]+1, idx[5]));
                r.support    = Float.parseFloat(v.substring(idx[5]+1, idx[6]));
                r.influence  = Integer.parseInt(v.substring(idx[6]+1, idx[7]));
                r.relation   = Integer.parseInt(v.substring(idx[7]+1, idx[8]));
                r.infamy     = Float.parseFloat(v.substring(idx[8]+1, idx[9]));
                r.armyLoss   = Float.parseFloat(v.substring(idx[9]+1, idx[10]));
                int tLen     = Integer.parseInt(v.substring(idx[10]+1, idx[11]));
                int fLen     = Integer.parseInt(v.substring(idx[11]+1, idx[12]));
                int ofLen    = Integer.parseInt(v.substring(idx[12]+1, idx[13]));
                int rnLen    = Integer.parseInt(v.substring(idx[13]+1, idx[14]));
                String rest  = v.substring(idx[14]+1);
                if (tLen < 0 || fLen < 0 || ofLen < 0 || rnLen < 0 ||
                        tLen + fLen + ofLen + rnLen != rest.length()) return null;
                r.targetName = rest.substring(0, tLen);
                // Zero-length optional strings come back as null, while targetName comes back as
                // an empty string.
                r.formId     = fLen  > 0 ? rest.substring(tLen, tLen + fLen)                   : null;
                r.oldFormId  = ofLen > 0 ? rest.substring(tLen + fLen, tLen + fLen + ofLen)   : null;
                r.rebelName  = rnLen > 0 ? rest.substring(tLen + fLen + ofLen)                : null;
                return r;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Null strings are written as empty with length 0, so a null targetName unpacks as ""
         * rather than null.
         */
        public String pack() {
            String t  = targetName != null ? targetName : "";
            String f  = formId     != null ? formId     : "";
            String ov = oldFormId  != null ? oldFormId  : "";
            String rn = rebelName  != null ? rebelName  : "";
            return seq + SEP
                    + day + SEP
                    + outcome + SEP
                    + success + SEP
                    + civilWar + SEP
                    + roll + SEP
                    + support + SEP
                    + influence + SEP
                    + relation + SEP
                    + infamy + SEP
                    + armyLoss + SEP
                    + t.length() + SEP
                    + f.length() + SEP
                    + ov.length() + SEP
                    + rn.length() + SEP
                    + t + f + ov + rn;
        }
    }
