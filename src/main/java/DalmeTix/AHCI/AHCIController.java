package DalmeTix.AHCI;

import DalmeTix.ATAChannel;
import DalmeTix.ATAIdentifyStatusWithData;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.ATAIdentifyStatus;
import DalmeTix.HDDController;
import DalmeTix.System.DeviceRecognizer;

import Common.AtolaLogger;
import Common.Buffers.CopyBuffer;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * AHCI specific HDD controller logic
 */
public class AHCIController extends HDDController
{
  /** Quantity of DMA buffers */
  private static final int DMA_BUFFER_COUNT = 8;
  /**
   * Address passed to Native.MapController and UnmapController; it stays fixed for the
   * controller's lifetime.
   */
  private final long __BaseAddress;
  /** Map for finding AHCIChannel instance by GPIO index */
  private final HashMap<Integer, AHCIChannel> __IndexToChannelMap;
  /** DMA buffers */
  private final CopyBuffer[] __NativeBuffers;

  /**
   * @param baseAddress base address of the controller
   */
  public AHCIController(long baseAddress)
  {
    // Port count 0 is passed to the base class; channels are reached later through Channels().
    super(0, "SATA AHCI Controller", DeviceRecognizer.AddUnitTypeToName("SATA AHCI Controller"), true);

    __BaseAddress = baseAddress;

    // A negative result means mapping failed, and construction stops with an exception.
    int mapResult = Native.MapController(__BaseAddress);
    __IndexToChannelMap = new HashMap<>();

    if (mapResult < 0)
    {
      String message = "AHCIController mapping failed";
      AtolaLogger.WriteCritical(message);
      throw new IllegalStateException(message);
    }

    ByteBuffer[] dmaBuffers = Native.CreatePortBuffers();

    // A wrong buffer count is only logged. NativeBuffers() then falls back to a single unpaired
    // entry.
    if (dmaBuffers.length != DMA_BUFFER_COUNT)
      AtolaLogger.WriteError("DMA buffers creation. Quantity is " + dmaBuffers.length);

    __NativeBuffers = new CopyBuffer[dmaBuffers.length];

    for (int i = 0; i < dmaBuffers.length; i++)
      __NativeBuffers[i] = new CopyBuffer(dmaBuffers[i], i);
  }

  /**
   * Returns base address for this controller
   */
  long BaseAddress()
  {
    return __BaseAddress;
  }

  /**
   * Returns AHCIChannel instance of given logical index
   * @param index logical index of channel
   */
  public AHCIChannel Channel(int index) { return (AHCIChannel) Channels().get(index); }

  /**
   * Always probes channel 0 as master, with a 20000 ms identify timeout.
   */
  @Override
  public AHCIDisk FindSourceDisk()
  {
    //Special method for finding source disk
    final AHCIChannel channel = Channel(0);
    ATAIdentifyStatusWithData status = channel.IdentifyDevice(ATADeviceLocation.dlMaster, 20000);
    // The master device is replaced even when no disk is detected, so the channel never keeps a
    // stale disk.
    channel.SetMasterDevice(new AHCIDisk(channel, status.DeviceInfo()));
    if (status.Status() == ATAIdentifyStatus.idsDiskDetected)
      return channel.AHCIDisk();
    return null;
  }

  @Override
  public void Close()
  {
    // Must match the MapController call made in the constructor.
    Native.UnmapController(__BaseAddress);
  }

  /**
   * Find channel by GPIO index with Map preloading
   * @param  channelIndex GPIO index of channel
   * @return              AHCIChannel with needed GPIO index
   */
  public AHCIChannel GetChannelByGPIOIndex(int channelIndex)
  {
    // Only GPIO indexes 0 to 3 are accepted.
    Preconditions.checkArgument(channelIndex >= 0 && channelIndex < 4);

    AHCIChannel result = __IndexToChannelMap.get(channelIndex);
    if (result != null)
      return result;

    for (ATAChannel ch : Channels())
    {
      AHCIChannel channel = (AHCIChannel) ch;
      if (channel.GPIOIndex() == channelIndex)
      {
        // Only hits are cached. A miss returns null and rescans the channels on every call.
        __IndexToChannelMap.put(channelIndex, channel);
        return channel;
      }
    }

    return null;
  }

  /**
   * DMA buffers
   * @return                            Returns 2D DMA buffer sorted by ports, 
   *                                    or 1D buffer if mapping of ports is failed
   */
  public ImmutableList<CopyBuffer[]> NativeBuffers()
  {
    ImmutableList<CopyBuffer[]> result;
    try
    {
      //Two consecutive DMA buffers per entry
      result = ImmutableList.of(new CopyBuffer[] { __NativeBuffers[0], __NativeBuffers[1] },
          new CopyBuffer[] { __NativeBuffers[2], __NativeBuffers[3] },
          new CopyBuffer[] { __NativeBuffers[4], __NativeBuffers[5] },
          new CopyBuffer[] { __NativeBuffers[6], __NativeBuffers[7] }
          );
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // With fewer than 8 buffers, pairing overruns the array, so one entry holding every buffer
      // is returned. Any buffers past the eighth are left out of the paired list.
      result = ImmutableList.of(__NativeBuffers);
    }
    return result;
  }
}
