/*
 * A disk reached through the bridge channel that turns sector reads and writes into 16-byte SCSI
 * READ(10)/WRITE(10) command blocks sent by RunBotCommand. Non-DMA reads go through the channel's
 * ReadSectors instead. Results are integer codes: 80 for success, 81 for error, 0x10000|81 for
 * timeout and 1105 for abort. On a bridge error the code is the drive's status byte in bits 0-7
 * and its error byte in bits 8-15, with bit 0 set. Opening and closing the device do no work.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATAChannel;
import DalmeTix.ATADisk;
import DalmeTix.Commands.ReadSectorsCommand;
import DalmeTix.Commands.WriteSectorsCommand;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.SCSI.SCSICommands;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.Enums.ATAResult;
import Common.Helper;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

public class IDEBridgeDisk extends ATADisk {

    public IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData) {
        super(channel, location, deviceId, identifyData);
    }

    IDEBridgeDisk(ATAChannel channel, ATADeviceLocation location, int deviceId, byte[] identifyData, boolean notUsedParameter) {
        super(channel, location, deviceId, identifyData, notUsedParameter);
    }
    

    @Override
    public int OpenDevice(boolean readMode, boolean writeMode) {
        return 99999999;
    }

    @Override
    public void Close(int deviceId) {
    }

    @Override
    public int DoReadSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int timeout) {
        final int okStatus=80;
        final int errorStatus=81;
        IDEBridgeChannel channel=(IDEBridgeChannel)__Channel;
        if(IsAborted())
			return 1105;
        if(useDMA){
					// SCSI READ(10) command block
					byte[] CBW=new byte[16];
					// Bytes 2-5 carry the LBA big-endian and bytes 7-8 the sector count, e.g. LBA
					// 0x12345678 gives 12 34 56 78 and 0x0102 sectors give 01 02; bytes 10-15 stay
					// zero.
					CBW[0]=SCSICommands.READ_10;
					CBW[1]=0x00;
					CBW[2]=(byte)(LBA>>24);
					CBW[3]=(byte)((LBA>>16)&0xff);
					CBW[4]=(byte)((LBA>>8)&0xff);
					CBW[5]=(byte)((LBA)&0xff);
					CBW[6]=0x00;
					CBW[7]=(byte)(LBCount>>8);
					CBW[8]=(byte)(LBCount&0xff);
					CBW[9]=0;
                                        // The direction argument is 128 here and 0 for writes; the
                                        // length assumes 512-byte sectors, so 8 sectors ask for
                                        // 4096 bytes, and the caller's timeout follows the fixed
                                        // 10000.
                                        BotCommandResultWithData res=channel.RunBotCommand(true, 
                                                        CBW, 
                                                        (byte)128, 
                                                       (byte)__Location.ordinal(), 
                                                        LBCount*512, 
                                                        10000, 
                                                        timeout, 
                                                        buffer, 
                                                        __Location);
                                        // Example: status 0x50 with error 0x10 packs to 0x1050,
                                        // and bit 0 then makes it 0x1051.
                                        if(res.Result()==BotCommandResult.bcError){
						ATAStatus status=ReadStatusImmediate();
                                                  return (status.StatusByte() & 0xFF) | ((status.ErrorByte() & 0xFF)<<8) | 0x01;
                                        }else if(res.Result()==BotCommandResult.bcTimeout){
                                                // 0x10000|81 is 0x10051, so the low bits still hold
                                                // the error code while bit 16 flags the timeout.
                                                int timeoutBit=0x10000;
                                                return timeoutBit|errorStatus;
                                        }else if(res.Result()==BotCommandResult.bcAborted){
					return 1105;
                                        }else
                                            return okStatus;
				}else{
                                        // The buffer is copied into an array that the channel
                                        // fills; on success the first LBCount*512 bytes go back
                                        // from position 0, leaving the position just after them.
                                        byte[] data=Helper.GetBytesFromByteBuffer(buffer);
                                        ATAResultWithData result=channel.ReadSectors(this,LBA,LBCount,data, timeout);
					if(result.Result()==ATAResult.ataOk)
					{
                                            buffer.position(0);
                                            buffer.put(data,0,LBCount*512);
                                            return okStatus;
                                        }
						else
                                                {
                                                    return errorStatus;
                                                }
			}
    }

    @Override
    public int DoWriteSectors(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount) {
        // Writes always send a command block with a fixed 40000 timeout, since this method takes
        // no timeout; unlike reads, no abort check comes first.
        IDEBridgeChannel channel=(IDEBridgeChannel)__Channel;
        boolean useDMA=true;
        final int okStatus=80;
        final int errorStatus=81;
        if(useDMA){
                    // SCSI WRITE(10) command block
                    byte[] CBW=new byte[16];
					// Same block layout as in DoReadSectors, with the WRITE(10) opcode.
					CBW[0]=SCSICommands.WRITE_10;
					CBW[1]=0x00;
					CBW[2]=(byte)(LBA>>24);
					CBW[3]=(byte)((LBA>>16)&0xff);
					CBW[4]=(byte)((LBA>>8)&0xff);
					CBW[5]=(byte)((LBA)&0xff);
					CBW[6]=0x00;
					CBW[7]=(byte)(LBCount>>8);
					CBW[8]=(byte)(LBCount&0xff);
					CBW[9]=0;
                    BotCommandResultWithData res=channel.RunBotCommand(true, 
                                                        CBW, 
                                                        (byte)0, 
                                                       (byte)__Location.ordinal(), 
                                                        LBCount*512, 
                                                        10000,
                                                        40000, 
                                                        buffer, 
                                                        __Location);
                        // Result codes are mapped the same way as in DoReadSectors.
                        if(res.Result()==BotCommandResult.bcError){
						ATAStatus status=ReadStatusImmediate();
                                                  return (status.StatusByte() & 0xFF) | ((status.ErrorByte() & 0xFF)<<8) | 0x01;
                                    }else if(res.Result()==BotCommandResult.bcTimeout){
                                                int timeoutBit=0x10000;
                                                return timeoutBit|errorStatus;
                                    }else if(res.Result()==BotCommandResult.bcAborted){
                                                return 1105;
                                    }
						
                                        else 
                                            return okStatus;
                     }else{
                         throw new UnsupportedOperationException("Writing in PIO mode is not supported");
                    }
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddressExt() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ATAResultWithData ReadNativeMaxAddress() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String GetInformationId() {
        return "IDE "+ __Location.name();
    }
    @Override
    public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout)
	{
		ATAResultWithData res=super.ReadVerify(LBA, sectorCount, timeout);
		res.SetShadowRegisters(res.Feature(), LBA, sectorCount,(byte)0);
		return res;
	}

    @Override
    public boolean DoesCommandCorrespondToFactory(ReadSectorsCommand command) {
         Preconditions.checkNotNull(command);
         return (command instanceof ReadSectorsCommand);
    }

    @Override
    public boolean DoesCommandCorrespondToFactory(WriteSectorsCommand command) {
        Preconditions.checkNotNull(command);
        return (command instanceof WriteSectorsCommand);
    }
    
}
