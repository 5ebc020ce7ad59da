/*
 * Builds one text message describing a file slice from a parameter map, in one of three layouts: a
 * comma-joined line, a flat XML document, or a longer XML document with format details. Each
 * method reads fixed keys from the map and appends their values in a fixed order to a builder
 * obtained from Constants. It then returns the builder's text.
 */
package com.nokia.sai.stream.inout.service;

import com.nokia.sai.stream.core.constants.Constants;

import java.util.Map;

public class MessageAccembleService {


    /**
     * Joins seven values with commas in the order createTime, fileSourceId, sliceTime, fileName,
     * fullName, rowNumber, sliceType, which differs from the XML order. A missing key appends the
     * word null, since StringBuilder.append writes a null reference that way. Values go in as
     * their toString text, so a comma inside a value becomes an extra field for any reader that
     * splits on commas.
     */
    public String getStrMsg(Map paraMap){
        StringBuilder msg = Constants.getLocalStringBuilder();
        msg.append(paraMap.get("createTime")).append(",")
           .append(paraMap.get("fileSourceId")).append(",")
           .append(paraMap.get("sliceTime")).append(",")
           .append(paraMap.get("fileName")).append(",")
           .append(paraMap.get("fullName")).append(",")
           .append(paraMap.get("rowNumber")).append(",")
           .append(paraMap.get("sliceType"));


        return msg.toString();
    }

    /**
     * Wraps eight values in elements under root. The tag fileSourceID differs in case from the map
     * key fileSourceId, so readers must match the tag spelling. A missing key yields an element
     * containing the text null.
     */
    public String getXmlMsg(Map paraMap){
        StringBuilder msg = Constants.getLocalStringBuilder();
        msg.append("<root>")
           .append("<ip>").append(paraMap.get("ip")).append("</ip>")
            .append("<fileSourceID>").append(paraMap.get("fileSourceId")).append("</fileSourceID>")
            .append("<fullName>").append(paraMap.get("fullName") ).append("</fullName>")
            .append("<fileName>").append(paraMap.get("fileName") ).append("</fileName>")
            .append("<sliceType>").append(paraMap.get("sliceType") ).append("</sliceType>")
            .append("<sliceTime>").append(paraMap.get("sliceTime") ).append("</sliceTime>")
            .append("<createTime>").append(paraMap.get("createTime") ).append("</createTime>")
            .append("<rowNumber>").append(paraMap.get("rowNumber") ).append("</rowNumber>")
           .append("</root>");
        return msg.toString();
    }

    /**
     * Emits the same eight elements as getXmlMsg in the same order and then adds fieldSeparator,
     * fileSize, compressType, fileType, fieldWrapper and code. A reader of the shorter form
     * therefore finds its fields at the same positions.
     */
    public String getXmlMsg4Carpo(Map paraMap){
        StringBuilder msg = Constants.getLocalStringBuilder();
        msg.append("<root>")
                .append("<ip>").append(paraMap.get("ip")).append("</ip>")
                .append("<fileSourceID>").append(paraMap.get("fileSourceId")).append("</fileSourceID>")
                .append("<fullName>").append(paraMap.get("fullName") ).append("</fullName>")
                .append("<fileName>").append(paraMap.get("fileName") ).append("</fileName>")
                .append("<sliceType>").append(paraMap.get("sliceType") ).append("</sliceType>")
                .append("<sliceTime>").append(paraMap.get("sliceTime") ).append("</sliceTime>")
                .append("<createTime>").append(paraMap.get("createTime") ).append("</createTime>")
                .append("<rowNumber>").append(paraMap.get("rowNumber") ).append("</rowNumber>")
                .append("<fieldSeparator>").append(paraMap.get("fieldSeparator")).append("</fieldSeparator>")
                .append("<fileSize>").append(paraMap.get("fileSize")).append("</fileSize>")
                .append("<compressType>").append(paraMap.get("compressType")).append("</compressType>")
                .append("<fileType>").append(paraMap.get("fileType")).append("</fileType>")
                .append("<fieldWrapper>").append(paraMap.get("fieldWrapper")).append("</fieldWrapper>")
                .append("<code>").append(paraMap.get("code")).append("</code>")
                .append("</root>");
        return msg.toString();
    }

}
