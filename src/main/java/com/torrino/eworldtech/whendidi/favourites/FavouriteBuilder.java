/*
 * Wraps one Favourite made with the builder and fills it field by field: create fixes the type,
 * each setter writes straight into that Favourite and returns the builder for chaining, and build
 * hands it out.
 */
package com.torrino.eworldtech.whendidi.favourites;

import com.torrino.eworldtech.whendidi.data.Favourite;
import com.torrino.eworldtech.whendidi.data.FavouriteType;
import com.torrino.eworldtech.whendidi.data.Topic;

/**
 * Chained construction of a Favourite of one type; unset values keep the Favourite's defaults.
 */
public class FavouriteBuilder
{
	/**
	 * Created once per builder; build returns this same instance, so a setter called after build
	 * also changes the Favourite already handed out.
	 */
	private final Favourite m_favourite = new Favourite();

	private FavouriteBuilder(FavouriteType favouriteType)
	{
		m_favourite.setFavouriteType(favouriteType);
	}

	public static FavouriteBuilder create(FavouriteType favouriteType)
	{
		return new FavouriteBuilder(favouriteType);
	}

	public FavouriteBuilder setTopic(Topic topic)
	{
		// Only the topic's id is stored, so the topic passed in must be non-null.
		m_favourite.setTopicId(topic.getId());
		return this;
	}

	public FavouriteBuilder setDescription(String description)
	{
		m_favourite.setDescription(description);
		return this;
	}

	public FavouriteBuilder setParam1(long param1)
	{
		m_favourite.setParam1(param1);
		return this;
	}

	public FavouriteBuilder setParam2(long param2)
	{
		m_favourite.setParam2(param2);
		return this;
	}

	public FavouriteBuilder setParam3(long param3)
	{
		m_favourite.setParam3(param3);
		return this;
	}

	public FavouriteBuilder setParam4(long param4)
	{
		m_favourite.setParam4(param4);
		return this;
	}

	public FavouriteBuilder setTextParam(String textParam)
	{
		m_favourite.setTextParam(textParam);
		return this;
	}

	public Favourite build()
	{
		return m_favourite;
	}
}
