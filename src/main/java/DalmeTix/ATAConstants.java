package DalmeTix;

public final class ATAConstants
{
	/** 1000 миллисекунд в секунде. */
	public final static int MILLIS_IN_SECOND = 1000;

	/** 1000000 микросекунд в секунде. */
	public final static int MICROS_IN_SECOND = 1000 * 1000;

	/** 1000000000 наносекунд в секунде. */
	public final static int NANOS_IN_SECOND = 1000 * 1000 * 1000;

	/**
	 * Size of one sector in bytes, used as the unit for block sizes.
	 */
	public final static int STANDARD_SECTOR_SIZE = 512;
	
	/** Таймаут ожидания готовности устройства по умолчанию в миллисекундах. */
	public final static int READY_TIMEOUT = 20000;

	/** Код UNCorrectable ошибки. */
	public final static int SCSI_UNC_ERROR_CODE = -3;

	/** Код ABoRTed ошибки. */
	public final static int SCSI_ABRT_ERROR_CODE = -11;

	/** Код <c>OtHeR</c> ошибки. */
	public final static int SCSI_OTHER_ERROR_CODE = -99;

	/** UDMA Mode 0. */
	public final static int UDMA_MODE0 = 1;
	
	/** UDMA Mode 1. */
	public final static int UDMA_MODE1 = 1 << 1;
	
	/** UDMA Mode 2. */
	public final static int UDMA_MODE2 = 1 << 2;
	
	/** UDMA Mode 3. */
	public final static int UDMA_MODE3 = 1 << 3;
	
	/** UDMA Mode 4. */
	public final static int UDMA_MODE4 = 1 << 4;
	
	/** UDMA Mode 5. */
	public final static int UDMA_MODE5 = 1 << 5;

	/** PIO Mode 3. */
	public final static int PIO3_SUPPORTED = 1;

	/** PIO Mode 4. */
	public final static int PIO4_SUPPORTED = 1 << 1;

	/** Максимальное значение LBA28. */
	public final static long MAX_LBA28 = 0x0fffffffL;

	/** Максимальное число секторов, которые можно считать в контроллере ATA\ATAPI за одну операцию. */
	public final static int MAX_LBA28_SECTOR_COUNT = (1 << 8);

	/** Максимальный множественный размер блока в секторах для протоколов ATA\ATAPI. */
	public final static int MAX_BLOCK_SIZE = (1 << 12);

	/**
	 * 512 bytes * 4096 sectors = 2,097,152 bytes (2 MiB) per maximum block.
	 */
	public final static int MAX_BLOCK_SIZE_IN_BYTES = ATAConstants.STANDARD_SECTOR_SIZE * ATAConstants.MAX_BLOCK_SIZE;
}
