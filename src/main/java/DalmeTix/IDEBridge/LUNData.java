/*
 * Builds a 12-byte descriptor for one drive position from an ATADevice's geometry, UDMA support,
 * command-set word and sector count. An empty descriptor is built when no drive is present. Both
 * factories fill public byte fields, and Data packs them in a fixed order with multi-byte values
 * most significant first.
 */
package DalmeTix.IDEBridge;

import DalmeTix.ATAConstants;
import DalmeTix.ATADevice;
import DalmeTix.Enums.ATADeviceLocation;

public final class LUNData{
        public byte LunBits;
        public byte NumCylindersMSB;
        public byte NumCylindersLSB;
        public byte NumHeads;
        public byte NumSectPerTrack;
        public byte MaxPIO;
        public byte UdmaTransferMode;
        public byte CommandSetSupport;
        public byte DriveCapacity0;
        public byte DriveCapacity1;
        public byte DriveCapacity2;
        public byte DriveCapacity3;
       public static final byte CONFIG_PIO_MODES = 0x07;
	public static final byte CONFIG_UDMA_MODES = 0x14;
	/**
	 * UDMA codes are 0x40 plus the mode number (UDMA4 is 0x44), and PIO codes are 0x08 plus it
	 * (PIO4 is 0x0C).
	 */
	public static final int TRANSFER_MODE_UDMA0 = 0x40;
	public static final int TRANSFER_MODE_UDMA1 = (0x40 | 0x01);
	public static final int TRANSFER_MODE_UDMA2 = (0x40 | 0x02);
	public static final int TRANSFER_MODE_UDMA3 = (0x40 | 0x03);
	public static final int TRANSFER_MODE_UDMA4 = (0x40 | 0x04);
	public static final int TRANSFER_MODE_UDMA5 = (0x40 | 0x05);
	public static final int TRANSFER_MODE_PIO1 = 0x09;
	public static final int TRANSFER_MODE_PIO2 = 0x0A;
	public static final int TRANSFER_MODE_PIO3 = 0x0B;
	public static final int TRANSFER_MODE_PIO4 = 0x0C;
     public static LUNData FromIdSector(ATADeviceLocation location, ATADevice device)
        {
            if(device==null)
                throw new IllegalArgumentException("device");
            if(location==null)
                throw new IllegalArgumentException("location");
            LUNData res=new LUNData();
            // Bit 0 marks a present drive, bit 1 comes from the location ordinal and bit 4 flags
            // 48-bit LBA, so a slave with LBA48 gives 0x13.
            res.LunBits=1;//device present
            res.LunBits|=((byte)(location.ordinal()<<1));//master or slave
            res.LunBits|=(byte)(false?2:0);//atapi or ata
            if(device.LBA48Supported()){
                res.LunBits|=((byte)(1<<4));//48-bit LBA supported
            }  
            // Example: 16383 cylinders (0x3FFF) give MSB 0x3F and LSB 0xFF; byte casts here and
            // below drop any higher bits.
            res.NumCylindersLSB=(byte)(device.CylinderCount()&0xff);
            res.NumCylindersMSB=(byte)((device.CylinderCount()>>8)&0xff);
            res.NumHeads=(byte)device.HeadCount();
            res.NumSectPerTrack=(byte)device.SectorsPerTrackCount ();
            res.MaxPIO=(byte)(0x00);
            //assuming that maximum DMA support is UDMA-4
            res.UdmaTransferMode=(byte)(0x00);
            // UDMA_MODE4 is tested before UDMA_MODE2 so the higher mode wins; if neither bit
            // survives the mask, the mode stays 0.
            short AvailableUDMA=(short)(device.UltraDMA()&(CONFIG_UDMA_MODES));
            if((AvailableUDMA&ATAConstants.UDMA_MODE4)!=0)
            {
                //udma4
                    res.UdmaTransferMode=(byte)TRANSFER_MODE_UDMA4;
            }
            else if((AvailableUDMA&ATAConstants.UDMA_MODE2)!=0)
            {
                //udma2
                    res.UdmaTransferMode=(byte)TRANSFER_MODE_UDMA2;
            }
            res.CommandSetSupport=(byte)(device.CommandSet83()&0xff);
            // The last sector number is stored, not the count, e.g. 0x01000000 sectors give bytes
            // 00 FF FF FF; only the low 32 bits are kept.
            long maxSector=device.SectorCount()-1;
            res.DriveCapacity3=(byte)(maxSector&0xff);
            res.DriveCapacity2=(byte)((maxSector>>8)&0xff);
            res.DriveCapacity1=(byte)((maxSector>>16)&0xff);
            res.DriveCapacity0=(byte)((maxSector>>24)&0xff);
            return res;
        }
       public static LUNData NoDevice(ATADeviceLocation location)
        {
            if(location==null)
                throw new IllegalArgumentException("location");
            // Only the location bit is set; the present bit and all other fields stay zero.
            LUNData res=new LUNData();
            res.LunBits=0x00;
            res.LunBits|=((byte)(location.ordinal()<<1));
            return res;
        }

       public byte[] Data()
        {
            return new byte[]{LunBits,NumCylindersMSB,NumCylindersLSB,NumHeads,NumSectPerTrack,MaxPIO,UdmaTransferMode,CommandSetSupport,DriveCapacity0,DriveCapacity1,DriveCapacity2,DriveCapacity3};
        }
}
