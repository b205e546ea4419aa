/*
 * Plain record of one saved favourite: a description, a FavouriteType, a topic and group id, four
 * numeric parameters and one text parameter. It has getters and setters and a toString that prints
 * every field. The meaning of the parameters is not fixed here; the class only stores them.
 */
package com.torrino.eworldtech.whendidi.data;

public class Favourite {
    private long m_id;
    private String m_description;
    private FavouriteType m_favouriteType;
    /**
     * Topic, group and the four parameters start at -1, which a fresh object keeps until set; the
     * id starts at 0 and the strings and type at null.
     */
    private long m_topicId = -1;
    private long m_groupId = -1;
    private long m_param1 = -1;
    private long m_param2 = -1;
    private long m_param3 = -1;
    private long m_param4 = -1;
    private String m_textParam;

    public long getId() {
        return m_id;
    }

    public void setId(long id) {
        m_id = id;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public FavouriteType getFavouriteType() {
        return m_favouriteType;
    }

    public void setFavouriteType(FavouriteType m_favouriteType) {
        // The parameter shares the field's name, so this. is what makes the assignment reach the
        // field.
        this.m_favouriteType = m_favouriteType;
    }

    public long getTopicId() {
        return m_topicId;
    }

    public void setTopicId(long m_topicId) {
        // Same shadowing as setFavouriteType: without this. the parameter would be assigned to
        // itself.
        this.m_topicId = m_topicId;
    }

    public long getGroupId() {
        return m_groupId;
    }

    public void setGroupId(long groupId) {
        m_groupId = groupId;
    }

    public long getParam1() {
        return m_param1;
    }

    public void setParam1(long param1) {
        m_param1 = param1;
    }

    public long getParam2() {
        return m_param2;
    }

    public void setParam2(long param2) {
        m_param2 = param2;
    }

    public long getParam3() {
        return m_param3;
    }

    public void setParam3(long param3) {
        m_param3 = param3;
    }

    public long getParam4() {
        return m_param4;
    }

    public void setParam4(long param4) {
        m_param4 = param4;
    }

    public String getTextParam() {
        return m_textParam;
    }

    public void setTextParam(String textParam) {
        m_textParam = textParam;
    }

    @Override
    public String toString() {
        return "Favourite [m_id=" + m_id + ", m_description=" + m_description + ", m_favouriteType=" + m_favouriteType
                + ", m_topicId=" + m_topicId + ", m_groupId=" + m_groupId + ", m_param1=" + m_param1
                + ", m_param2=" + m_param2 + ", m_param3=" + m_param3 + ", m_param4=" + m_param4
                + ", m_textParam=" + m_textParam + "]";
    }
}
