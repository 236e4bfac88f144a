/*
 * Holds a controller's channel list with its description and friendly name, validated once at
 * construction.
 */
package DalmeTix.Information;

public final class ATAControllerInfo {

	private ATAChannelInfo[] __Channels;
	private String __Description;
	private String __FriendlyName;
	
	public ATAControllerInfo(ATAChannelInfo[] channels, String description, String friendlyName)
	{
		if(channels == null)
			throw new IllegalArgumentException("channels");
		// An empty string is rejected like null, so both names always hold at least one character.
		if(description == null || description.length() == 0)
			throw new IllegalArgumentException("description");
		if(friendlyName == null || friendlyName.length() == 0)
			throw new IllegalArgumentException("friendlyName");

		__Channels = channels;
		__Description = description;
		__FriendlyName = friendlyName;
	}
	
}
