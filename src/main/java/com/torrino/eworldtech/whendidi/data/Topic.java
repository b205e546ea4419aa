/*
 * Holds one topic's stored fields, with the price and quantity flags derived from its topic type.
 * setTopicType is the only writer of those flags, so they stay in step with the type as long as
 * the type is changed through it. isPriceBased and isQuantityBased compute the same answers
 * directly from the type. For equals and hashCode, a topic's identity is its id alone.
 */
package com.torrino.eworldtech.whendidi.data;

/*
 * Class to hold info about a single topic
 */
public class Topic {

    private long m_id = -1L;
    private String m_name;
    private String m_description;
    private long m_eventCount;
    /**
     * Starts as COUNTER, so the false defaults of m_hasPrice and m_hasQuantity already match the
     * type before setTopicType is called.
     */
    private TopicType m_topicType = TopicType.COUNTER;
    private long m_measurementId = -1L;
    /**
     * Defaults to MULTIPLY, whereas OperationType.fromValue falls back to NO_OPERATION for unknown
     * codes.
     */
    private OperationType m_operationType = OperationType.MULTIPLY;
    private boolean m_isStored = false;
    private boolean m_isArchived;
    private boolean m_hasPrice;
    private boolean m_hasQuantity;

    public long getId() {
        return m_id;
    }

    public void setId(long id) {
        m_id = id;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public long getEventCount() {
        return m_eventCount;
    }

    public void setEventCount(long eventCount) {
        m_eventCount = eventCount;
    }

    public boolean isStored() {
        return m_isStored;
    }

    public void setStored(boolean isStored) {
        m_isStored = isStored;
    }

    public long getMeasurementId() {
        return m_measurementId;
    }

    public void setMeasurementId(long measurementId) {
        m_measurementId = measurementId;
    }

    public TopicType getTopicType() {
        return m_topicType;
    }

    public void setTopicType(TopicType topicType) {
        m_topicType = topicType;

        // PRICE_AND_QUANTITY sets both flags, while COUNTER or null clears both.
        m_hasQuantity = topicType == TopicType.QUANTITY || topicType == TopicType.PRICE_AND_QUANTITY;

        m_hasPrice = topicType == TopicType.PRICE || topicType == TopicType.PRICE_AND_QUANTITY;
    }

    public OperationType getOperationType() {
        return m_operationType;
    }

    public void setOperationType(OperationType operationType) {
        m_operationType = operationType;
    }

    @Override
    public String toString() {
        return "Topic{" +
                "m_isStored=" + m_isStored +
                ", m_id=" + m_id +
                ", m_name='" + m_name + '\'' +
                ", m_description='" + m_description + '\'' +
                ", m_eventCount=" + m_eventCount +
                ", m_topicType=" + m_topicType +
                ", m_measurementId=" + m_measurementId +
                ", m_operationType=" + m_operationType +
                ", m_hasQuantity=" + m_hasQuantity +
                ", m_hasPrice=" + m_hasPrice +
                ", m_isArchived=" + m_isArchived +
                '}';
    }

    public boolean hasQuantity() {
        return m_hasQuantity;
    }

    public boolean hasPrice() {
        return m_hasPrice;
    }

    public boolean isArchived() {
        return m_isArchived;
    }

    public void setIsArchived(boolean isArchived) {
        m_isArchived = isArchived;
    }

    public boolean isPriceBased() {
    return TopicType.isPriceBased(m_topicType);
    }
    public boolean isQuantityBased() {
    return TopicType.isQuantityBased(m_topicType);
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Topic topic = (Topic) o;

		// Only the id is compared, so two topics that both still hold the default -1 id are equal
		// whatever their names.
		return m_id == topic.m_id;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int the same way Long.hashCode does, which keeps it
		// consistent with equals.
		return (int) (m_id ^ (m_id >>> 32));
	}

}
