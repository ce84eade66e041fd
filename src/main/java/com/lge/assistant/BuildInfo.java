package com.lge.assistant;

import java.util.Date;

/**
 * Класс для хранения какой-либо информации о сборке приложения.
 */
public final class BuildInfo {
    /**
     * Дата и время сборки.
     */
    public static final Date BUILD_DATE = new Date(1558024202532L);
}
