package com.syrovia.data;

import com.syrovia.printer.IDzPrinter2;

/**
 * 常用命令、常量等
 *
 */
public final class Command {
    /*!
     * @brief Command data head identify.
     */
    public static final byte CMD_NULL = (byte)0x00; /*!< Invalid command. */

    /*!
     * @brief Get printable state.
     * @param None
     * @return Printable state, refer to DZIP_XXX.
     */
    public static final byte CMD_IS_PRINTABLE = (byte)0x70;

    /**
     * These are the byte codes answered to CMD_IS_PRINTABLE. Only DZIP_PRINTABLE is 0, so any
     * non-zero answer means the printer is not ready to print. Values are grouped in tens with
     * gaps, so a new code must not reuse one already taken.
     */
    public static final byte DZIP_PRINTABLE = (byte)0;

    public static final byte DZIP_ISPRINTING = (byte)1;

    public static final byte DZIP_ISROTATING = (byte)2;

    public static final byte DZIP_NOJOB = (byte)10;

    public static final byte DZIP_PAGENOTREADY = (byte)11;

    public static final byte DZIP_JOBCANCELED = (byte)12;

    public static final byte DZIP_ENVNOTREADY = (byte)20;

    public static final byte DZIP_VOLTOOLOW = (byte)30;

    public static final byte DZIP_VOLTOOHIGH = (byte)31;

    public static final byte DZIP_TPHNOTFOUND = (byte)32;

    public static final byte DZIP_TPHTOOHOT = (byte)33;

    public static final byte DZIP_COVEROPENED = (byte)34;

    public static final byte DZIP_NO_PAPER = (byte)35;

    public static final byte DZIP_TPHOPENED = (byte)36;

    public static final byte DZIP_NO_RIBBON = (byte)37;

    public static final byte DZIP_UNMATCHED_RIBBON = (byte)38;

    /**
     * This is (byte)0x80, which is -128 as a signed Java byte. A reply byte compared against an
     * int constant must be masked with 0xFF first, or it is sign-extended and never matches. The
     * same applies to 0x83 and 0x84 below.
     */
    public static final byte CMD_ENABLE_SETTING = (byte)0x80; /*!< Enable change params. */

    /*!
     * @brief Get printer type code.
     * @param None
     */
    public static final byte CMD_DEVICE_TYPE = (byte)0x78;

    /*!
     * @brief Get printer name.
     * @param None
     * @return String type: DzPrinter name.
     */
    public static final byte CMD_DEVICE_NAME = (byte)0x79;

    /*!
     * @brief Get printer hardware version string.
     * @param None
     * @return String type: DzPrinter hardware version.
     */
    public static final byte CMD_DEVICE_VERSION = (byte)0x7A;

    /*!
     * @brief Get printer software version string.
     * @param None
     * @return String type: DzPrinter software version.
     */
    public static final byte CMD_SOFTWARE_VERSION = (byte)0x7C;

    /*!
     * @brief Get printer DPI.
     * @param None
     * @return DzPrinter DPI.
     */
    public static final byte CMD_PRINTER_DPI = (byte)0x71;

    /*!
     * @brief Get printer Width. Get printer dots width.
     * @param None
     * @return DzPrinter width.
     */
    public static final byte CMD_PRINTER_WIDTH = (byte)0x72;

    /*!
     * @brief Get Buffer State.
     * @param None
     * @return Printer Buffer state.
     */
    public static final byte CMD_BUFFER_STATE = (byte)0x76;

    /*!
     * @brief Get Buffer Size.
     * @param None
     * @return Printer Buffer size.
     */
    public static final byte CMD_BUFFER_SIZE = (byte)0x77;

    /**
     * The page commands use 0x20 to 0x28. 0x24 is not used here, and CMD_PAGE_CONTROL (0x23) is
     * listed out of numeric order.
     */
    public static final byte CMD_PAGE_START = (byte)0x20;

    public static final byte CMD_PAGE_PRINT = (byte)0x21;

    public static final byte CMD_PAGE_LINE = (byte)0x22;

    public static final byte CMD_PAGE_PARAM = (byte)0x25;

    public static final byte CMD_PAGE_HEIGHT = (byte)0x26;

    public static final byte CMD_PAGE_WIDTH = (byte)0x27;

    public static final byte CMD_PAGE_END = (byte)0x28;

    public static final byte CMD_PAGE_CONTROL = (byte)0x23;

    /**
     * These are argument values for CMD_PAGE_CONTROL. Their 1 and 2 are separate from the command
     * codes.
     */
    public static final byte PAGE_CONTROL_GO_TO_NEXT_GAP = (byte)0x01;

    public static final byte PAGE_CONTROL_STOP_PRINT_AND_MOTOR = (byte)0x02;

    /**
     * The setting commands share the 0x4x range: gap type 0x42, darkness 0x43, speed 0x44, gap
     * length 0x45, motor 0x47, power-off 0x48, language 0x49.
     */
    public static final byte CMD_DARKNESS = (byte)0x43;

    public static final byte CMD_SPEED = (byte)0x44;

    public static final byte CMD_GAPTYPE = (byte)0x42;

    /*!
     * @brief Set paper gap LEN.
     * @param value: gap Length. must >= MIN_GAP_LEN
     * @return None
     */
    public static final byte CMD_GAPLEN = (byte)0x45;

    public static final byte CMD_MOTORMODE = (byte)0x47;

    public static final byte CMD_AUTOPOWEROFF = (byte)0x48;

    /*!
     * @brief Set Language.
     * @param value: Refer to LANGUAGE_XXX
     * @return None
     */
    public static final byte CMD_LANGUAGE = (byte)0x49;

    /**
     * Each capability query is its setter code plus 0x10. For example, 0x42 + 0x10 = 0x52, 0x47 +
     * 0x10 = 0x57 and 0x49 + 0x10 = 0x59.
     */
    public static final byte CMD_CAP_GAPTYPE = (byte)0x52;

    public static final byte CMD_CAP_MOTORMODE = (byte)0x57;

    public static final byte CMD_CAP_LANGUAGE = (byte)0x59;

    /*!
     * @brief Get Device DM Information.
     * @param None
     */
    public static final byte CMD_DEVICE_DMINFO = (byte)0x7d;

    public static final byte CMD_COMMIT_PARAM = (byte)0x4f;

    public static final byte CMD_PERIPHERALFLAGS = (byte)0x83;


    public static final byte CMD_HARDWAREFLAGS = (byte)0x84;

    /**
     * The bitmap commands take 0x2B to 0x2E, just after the page commands.
     */
    public static final byte CMD_BITMAP_PRINT = (byte)0x2B; /*!< CP_ATBitmap proctol command. Do a Bitmap print. */

    public static final byte CMD_BITMAP_P_RLEX = (byte)0x2C; /*!< CP_ATBitmap proctol command. Do a RLE Bitmap print. */

    public static final byte CMD_BITMAP_P_RLED = (byte)0x2D; /*!< CP_ATBitmap proctol command. Do a RLE Bitmap print. */

    public static final byte CMD_BITMAP_REPEAT = (byte)0x2E; /*!< CP_ATBitmap proctol command. Do a ExtendRepeat Bitmap print*/


    /**
     * @brief Use the printer's own setting.
     */
    public static final int ParamSameAsPrinter = 255;

    public static final int GAP_NONE = 0;

    public static final int GAP_HOLE = 1;

    public static final int GAP_GAP = 2;

    public static final int GAP_BLACK = 3;

    /**
     * GAP_UNSET (4) lies above MAX_GAP_TYPE (3), so any check against the 0..3 range rejects it.
     */
    public static final int GAP_UNSET = 4;

    public static final int MIN_GAP_TYPE = GAP_NONE;
    /**
     * The default gap type is also the first entry of Default_CapGapType.
     */
    public static final int DEFAULT_GAP_TYPE = GAP_GAP;
    public static final int MAX_GAP_TYPE = GAP_BLACK;

    public static final int MIN_GAP_LEN = 0;
    public static final int DEFAULT_GAP_LEN = 300;

    /**
     * Directions have two forms: an index (0 to 3) and an angle (90, 180, 270). 0 means horizontal
     * in both forms.
     */
    public static final int DIR_HORIZONTAL = 0; /*!< horizontal */
    public static final int DIR_ROTATERIGHT90 = 1; /*!< rotate right 90°. */
    public static final int DIR_ROTATE180 = 2; /*!< rotate 180°. */
    public static final int DIR_ROTATELEFT90 = 3; /*!< rotate left 90°. */
    public static final int DIR_ROTATERIGHT90_ANGLE = 90; /*!< rotate right 90°. */
    public static final int DIR_ROTATE180_ANGLE = 180; /*!< rotate 180°. */
    public static final int DIR_ROTATELEFT90_ANGLE = 270; /*!< rotate left 90°. */

    public static final int MIN_PRINT_DIRECTION = DIR_HORIZONTAL;
    public static final int DEFAULT_PRINT_DIRECTION = DIR_HORIZONTAL;
    /**
     * The range runs from index 0 to angle 270, so a check against it accepts both the index
     * values 1 to 3 and the angles.
     */
    public static final int MAX_PRINT_DIRECTION = DIR_ROTATELEFT90_ANGLE;

    public static final int MIN_PRINT_DARKNESS = 0; /*!< min value of the printer darkness. */
    public static final int DEFAULT_PRINT_DARKNESS = 5; /*!< default value of the printer darkness. */
    /**
     * Darkness is 0..14 with default 5; speed below is 0..4 with default 2.
     */
    public static final int MAX_PRINT_DARKNESS = 14; /*!< max value of the printer darkness. */

    public static final int MIN_PRINT_SPEED = 0;
    public static final int DEFAULT_PRINT_SPEED = 2;
    public static final int MAX_PRINT_SPEED = 4;

    public static final int MOTOR_MODE_AUTO = 0; /*!< AUTO Motor Mode. */
    /**
     * Motor modes are separate codes, not a scale (0, 0x0C, 0x16, 0x74). That is why only a
     * minimum is given and there is no maximum.
     */
    public static final int MOTOR_MODE_MAX_POWER = 0x16; /*!< Max power Motor Mode. */
    public static final int MOTOR_MODE_ECONOMICAL = 0x0C; /*!< Economical Motor Mode. */
    public static final int MOTOR_MODE_MIN_SOUND = 0x74; /*!< Min sound Motor Mode. */

    public static final int DEFAULT_MOTOR_MODE = MOTOR_MODE_AUTO; /* Default printer Motor Mode */
    public static final int MIN_MOTOR_MODE = 0;

    public static final int DEFAULT_AUTO_POWEROFF = 15; /*!< default auto poweroff time. */
    public static final int MIN_AUTO_POWEROFF = 0;

    /* Print Language */
    public static final int LANGUAGE_ENGLISH = 1; /*!< English. */
    public static final int LANGUAGE_CHINESE = 0x11; /*!< Chinese. */

    public static final int MIN_LANGUAGE = 0;
    public static final int DEFAULT_LANGUAGE = LANGUAGE_CHINESE;

    /**
     * Printer DeviceType Information.
     */
    public final static int DEVICE_TYPE_HEAT_TRANSFER = 0x01; /*!< heat transfer printer */
    /**
     * Printer types are expected from 1 to DEVICE_TYPE_PRINTER_MAX (0x3F). The writer (0xF0) and
     * other (0xFF) types lie above that range, and 0 is invalid.
     */
    public final static int DEVICE_TYPE_HEAT_SENSITIVE = 0x02; /*!< thermal sensitive printer */
    public final static int DEVICE_TYPE_PRINTER_MAX = 0x3F; /*!< max printer type */
    /**
     * These are ints, so 0xF0 and 0xFF keep their positive values. A type read as a byte must be
     * masked with 0xFF before it is compared.
     */
    public final static int DEVICE_TYPE_CONSUMABLE_WRITER = 0xF0; /*!< Consumable Writer */
    public final static int DEVICE_TYPE_OTHER_DEVICE = 0xFF; /*!< OTHER DEVICE TYPE */

    public final static int DEVICE_TYPE_INVALID_VALUE = 0; /*!< invalid value */

    public final static int DEVICE_ADDRTYPE_UNKNOWN = 0; /*!< DEVICE ADDR TYPE is unkonwn */
    public final static int DEVICE_ADDRTYPE_BT_SPP = 0x10; /*!< DEVICE ADDR TYPE is bt spp */
    public final static int DEVICE_ADDRTYPE_BT_BLE = 0x14; /*!< DEVICE ADDR TYPE is bt ble */
    public final static int DEVICE_ADDRTYPE_WIFI = 0xF0; /*!< DEVICE ADDR TYPE is wifi */

    /**
     * These arrays are final, but their contents can still be written by any class with access.
     * The same array objects are passed into Default_PrinterParam.
     */
    protected static final int[] Default_CapGapType = new int[] {
            GAP_GAP, GAP_BLACK, GAP_NONE,
    };
    protected static final int[] Default_CapMotorMode = new int[] {
            Command.MOTOR_MODE_MAX_POWER, Command.MOTOR_MODE_ECONOMICAL,
    };
    protected static final int[] Default_CapLanguage = new int[] {
            Command.LANGUAGE_CHINESE, Command.LANGUAGE_ENGLISH,
    };

    /**
     * These are fallback printer values. The arguments are positional and most are ints, so
     * reordering the constructor's parameters would silently shift values into the wrong fields
     * without a compile error.
     */
    public final static IDzPrinter2.PrinterParam Default_PrinterParam = new IDzPrinter2.PrinterParam(
            DEVICE_TYPE_HEAT_SENSITIVE,     // 打印机类型
            "DPXX-XXXXXXXX",                // 打印机名称
            "2.0",                          // 打印机硬件版本
            "2.0.20160128",                 // 打印机软件版本
            "",
            0,
            203,
            384,                            // 打印头宽度（像素值）
            DEFAULT_PRINT_DARKNESS,         // 浓度
            DEFAULT_PRINT_SPEED,            // 速度
            GAP_GAP,                        // 纸张类型
            DEFAULT_GAP_LEN,                // 纸张间隙长度
            DEFAULT_MOTOR_MODE,             // 电机模式
            DEFAULT_AUTO_POWEROFF,          // 自动关机时间
            DEFAULT_LANGUAGE,               // 语言
            Default_CapGapType,             // 支持的纸张类型
            Default_CapMotorMode,           // 支持的电机模式
            Default_CapLanguage,            // 支持的语言
            "",                             // 厂商
            "",                             // 系列名称
            "",                             // 内部名称
            0, 0, 0);                       // 外设、硬件、软件标志
}
