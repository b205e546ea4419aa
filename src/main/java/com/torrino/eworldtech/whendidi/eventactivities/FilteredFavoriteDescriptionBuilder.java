/*
 * Produces a short English description of an EventsFilter. It counts the enabled filters. With
 * none it returns "All topics events". With one it gives that filter's phrase. With two it joins
 * the two phrases with "and", and with more it joins the first two and appends "...". The topic
 * filter counts only when at least one topic is selected. Each phrase helper reads the filter's
 * bounds, and the single-topic phrase fetches that topic from storage to get its name.
 */
package com.torrino.eworldtech.whendidi.eventactivities;

import com.torrino.eworldtech.whendidi.data.EventsFilter;
import com.torrino.eworldtech.whendidi.data.Topic;
import com.torrino.eworldtech.whendidi.storage.TopicsStorageUtils;
import com.torrino.eworldtech.whendidi.utils.ConversionUtils;

import java.util.ArrayList;
import java.util.List;

public class FilteredFavoriteDescriptionBuilder
{
    private EventsFilter m_filter;
    private TopicsStorageUtils m_topicsStorageUtils;

    public FilteredFavoriteDescriptionBuilder(EventsFilter filter, TopicsStorageUtils topicsStorageUtils)
    {
        m_filter = filter;
        m_topicsStorageUtils = topicsStorageUtils;
    }

    /**
     * The trim removes the trailing space of "List events " when the added phrase is empty. For
     * example, with only the dates filter enabled and set to TODAY, the result is "List events for
     * today".
     */
    public String createDescripton()
    {
        String description = "All topics events"; // default if no filters

        int enabledTotal = 0;
        if (m_filter.isDatesFilterEnabled()) enabledTotal++;
        if (m_filter.isPriceFilterEnabled()) enabledTotal++;
        if (m_filter.isQuantityFilterEnabled()) enabledTotal++;
        // An enabled topic filter with no selected ids is not counted, which keeps it out of the
        // one-filter and many-filter choice.
        if ((m_filter.isTopicsFilterEnabled()) && (m_filter.getSelectedTopicIdList().size() > 0)) enabledTotal++;

        if (enabledTotal == 1) description = createSingleFilterDescription();
        if (enabledTotal > 1) description = createMultiFilterDescription(enabledTotal);

        description = description.trim();

        return description;
    }

    /**
     * Phrases are gathered in the order topics, dates, price, quantity; only the first two are
     * shown. For example, dates LAST_7DAYS plus a price maximum gives "List events for last 7 days
     * and with a maximum cost of " followed by the formatted price.
     */
    private String createMultiFilterDescription(int enabledTotal)
    {
        String description = "List events ";

        List<String> textList = new ArrayList<String>();
        if ((m_filter.isTopicsFilterEnabled()) && (m_filter.getSelectedTopicIdList().size() > 0)) textList.add(createTopicsText());
        if (m_filter.isDatesFilterEnabled()) textList.add(createDateText());
        if (m_filter.isPriceFilterEnabled()) textList.add(createPriceText());
        if (m_filter.isQuantityFilterEnabled()) textList.add(createQuantityText());

        if (enabledTotal == 2) description += textList.get(0) + " and " + textList.get(1);
        if (enabledTotal > 2) description += textList.get(0) + " and " + textList.get(1) + " ...";

        return description;
    }

    /**
     * Appends the phrase of every enabled filter. An enabled topic filter with an empty list was
     * not counted, and it adds "" here.
     */
    private String createSingleFilterDescription()
    {
        String description = "List events ";
        if (m_filter.isDatesFilterEnabled()) description += createDateText();
        if (m_filter.isPriceFilterEnabled()) description += createPriceText();
        if (m_filter.isQuantityFilterEnabled()) description += createQuantityText();
        if (m_filter.isTopicsFilterEnabled()) description += createTopicsText();
        return description;
    }

    /**
     * Zero ids give "", one id gives "for " plus that topic's name, and more give a count, so
     * three ids yield "for 3 topics".
     */
    private String createTopicsText()
    {
        String description = "createTopics Text";

        List<Long> selectedTopicIdList = m_filter.getSelectedTopicIdList();
        if (selectedTopicIdList.size() == 0) description = "";
        if (selectedTopicIdList.size() == 1)
        {
            long id = selectedTopicIdList.get(0);
            Topic topic = m_topicsStorageUtils.fetchTopicById(id);
            description = "for " + topic.getName();
        }
        if (selectedTopicIdList.size() > 1)
        {
            description = "for " +  selectedTopicIdList.size() +  " topics";
        }
        return description;
    }

    /**
     * A bound of zero or less counts as unset. Min 2 with max 0 gives "with a minimum of 2 " plus
     * the filter measurement's name. Both bounds above zero give a "between" phrase.
     */
    private String createQuantityText()
    {
        String text = "createQuantityText";
        double minQuantity = m_filter.getMinQuantity();
        double maxQuantity = m_filter.getMaxQuantity();
        String minQuantityStr = "" + ConversionUtils.round2(minQuantity);
        String maxQuantityStr = "" + ConversionUtils.round2(maxQuantity);
        if ((minQuantity <= 0.0) && (maxQuantity > 0.0))
        {
            text = "with a maximum of " + maxQuantityStr + " " + m_filter.getMeasurement().getName();
        }
        else if ((minQuantity > 0.0) && (maxQuantity <= 0.0))
        {
            text= "with a minimum of " + minQuantityStr + " " + m_filter.getMeasurement().getName();
        }
        else if ((minQuantity > 0.0) && (maxQuantity > 0.0))
        {
            text = "with a value between " + minQuantityStr + " and " + maxQuantityStr + " " + m_filter.getMeasurement().getName();
        }

        return text;
    }

    /**
     * Same bound rules as quantity, with both prices formatted by the currency format.
     */
    private String createPriceText()
    {
        String text = "createPriceText";
        double minPrice = m_filter.getMinPrice();
        double maxPrice = m_filter.getMaxPrice();
        String minPriceStr = ConversionUtils.getCurrencyFormat().format(minPrice);
        String maxPriceStr = ConversionUtils.getCurrencyFormat().format(maxPrice);
        if ((minPrice <= 0.0) && (maxPrice > 0.0))
        {
            text = "with a maximum cost of " + maxPriceStr;
        }
        else if ((minPrice > 0.0) && (maxPrice <= 0.0))
        {
            text = "with a minimum cost of " + minPriceStr;
        }
        else if ((minPrice > 0.0) && (maxPrice > 0.0))
        {
            text = "with a cost between " + minPriceStr + " and " + maxPriceStr;
        }
        return text;
    }

    /**
     * Preset date types map to fixed phrases. RANGE formats the start and end times with
     * toFullDate.
     */
    private String createDateText()
    {
        String text = "createDateText";
        switch (m_filter.getDateType())
        {
            case TODAY:
                text = "for today";
                break;
            case LAST_7DAYS:
                text = "for last 7 days";
                break;
            case LAST_30DAYS:
                text = "for last 30 days";
                break;
            case RANGE:
                String startDateStr = ConversionUtils.toFullDate(m_filter.getStartDateMs());
                String endDateStr = ConversionUtils.toFullDate(m_filter.getEndDateMs());
                text = "from " + startDateStr + " to " + endDateStr;
                break;

        }
        return text;
    }
}
