/*
 * Converts a java.util.Date into shamsi day, month and year fields, all computed once in the
 * constructor. The day of the Gregorian year is found from a cumulative month table, picked by a
 * year divisible by 4. That day number is then moved by fixed offsets and split into 31-day months
 * for the first part of the year and 30-day months after that. Days early in the Gregorian year
 * instead roll into months 10 to 12 of the previous shamsi year. The fields can be read afterwards
 * but not set from outside.
 */
package com.brivalix.utils

class SolarDate {
    /**
     * Only the constructor feeds a date in, so a new instance is needed for each date converted.
     */
    class SolarCalendar//get solar calendar for the given date
    (miladiDate: java.util.Date) {
        //All calculations about converting miladi to shamsi
        var date = 0
            private set
        var month = 0
            private set
        var year = 0
            private set
        // Worked example: 21 March 2023 gives 59 + 21 = 80, minus 79 is 1, so month 1, day 1, year
        // 2023 - 621 = 1402.
        private fun calcSolarCalendar(miladiDate: java.util.Date) {
            // Date.year counts from 1900 and Date.month from 0, so both are shifted here.
            var miladiYear = miladiDate.year + 1900
            val miladiMonth = miladiDate.month + 1
            val miladiDay = miladiDate.date
            val weekDay = miladiDate.day
            val gDaysInMonth = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
            val gDaysInLeapMonth = intArrayOf(0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335)
            if (miladiYear % 4 != 0) {
                date = gDaysInMonth[miladiMonth - 1] + miladiDay
                // Days up to 79 belong to the previous shamsi year and go to the else branch.
                if (date > 79) {
                    date = date - 79
                    if (date <= 186) {
                        // A remainder of zero means the last day of a month: day 31 gives month 31
                        // / 31 = 1 and day 31, not month 2 and day 0.
                        if (date % 31 != 0) {
                            month = date / 31 + 1
                            date = date % 31
                        } else {
                            month = date / 31
                            date = 31
                        }
                        year = miladiYear - 621
                    } else {
                        // Example: 1 October 2023 gives 274 - 79 = 195, minus 186 is 9, so month 9
                        // / 30 + 7 = 7, day 9.
                        date = date - 186
                        if (date % 30 != 0) {
                            month = date / 30 + 7
                            date = date % 30
                        } else {
                            month = date / 30 + 6
                            date = 30
                        }
                        year = miladiYear - 621
                    }
                } else {
                    // Example: 1 January 2021 (2021 % 4 == 1) gives 1 + 11 = 12, so month 12 / 30
                    // + 10 = 10, day 12, year 1399; 1 January 2023 gives 1 + 10 = 11, so month 10,
                    // day 11, year 1401.
                    if (miladiYear > 1996 && miladiYear % 4 == 1) {
                        date += 11
                    } else {
                        date += 10
                    }
                    if (date % 30 != 0) {
                        month = date / 30 + 10
                        date = date % 30
                    } else {
                        month = date / 30 + 9
                        date = 30
                    }
                    year = miladiYear - 622
                }
            } else {
                date = gDaysInLeapMonth[miladiMonth - 1] + miladiDay
                // Leap years before 1996 use 80 as the cutoff instead of 79, for example 20 March
                // 1992 gives 60 + 20 = 80, not above 80, so 80 + 10 = 90 turns into month 12, day
                // 30, year 1370.
                if (miladiYear < 1996) {
                    if (date > 80) {
                        date = date - 80
                        if (date <= 186) {
                            if (date % 31 != 0) {
                                month = date / 31 + 1
                                date = date % 31
                            } else {
                                month = date / 31
                                date = 31
                            }
                            year = miladiYear - 621
                        } else {
                            date = date - 186
                            if (date % 30 != 0) {
                                month = date / 30 + 7
                                date = date % 30
                            } else {
                                month = date / 30 + 6
                                date = 30
                            }
                            year = miladiYear - 621
                        }
                    } else {
                        date += 10
                        if (date % 30 != 0) {
                            month = date / 30 + 10
                            date = date % 30
                        } else {
                            month = date / 30 + 9
                            date = 30
                        }
                        year = miladiYear - 622
                    }
                } else {
                    // From 1996 on the leap-year cutoff is 79: 20 March 2024 gives 60 + 20 = 80,
                    // minus 79 is 1, so month 1, day 1, year 1403.
                    if (date > 79) {
                        date = date - 79
                        if (date <= 186) {
                            if (date % 31 != 0) {
                                month = date / 31 + 1
                                date = date % 31
                            } else {
                                month = date / 31
                                date = 31
                            }
                            year = miladiYear - 621
                        } else {
                            date = date - 186
                            if (date % 30 != 0) {
                                month = date / 30 + 7
                                date = date % 30
                            } else {
                                month = date / 30 + 6
                                date = 30
                            }
                            year = miladiYear - 621
                        }
                    } else {
                        date += 10
                        if (date % 30 != 0) {
                            month = date / 30 + 10
                            date = date % 30
                        } else {
                            month = date / 30 + 9
                            date = 30
                        }
                        year = miladiYear - 622
                    }
                }
            }
            when (month) {
                1 -> {
                }
                2 -> {
                }
                3 -> {
                }
                4 -> {
                }
                5 -> {
                }
                6 -> {
                }
                7 -> {
                }
                8 -> {
                }
                9 -> {
                }
                10 -> {
                }
                11 -> {
                }
                12 -> {
                }
            }
            when (weekDay) {
                1 -> {
                }
                2 -> {
                }
                3 -> {
                }
                4 -> {
                }
                5 -> {
                }
                6 -> {
                }
                7 -> {
                }
            }
        }

        // Runs after the property initializers have set date, month and year to 0, so the computed
        // values replace those zeros.
        init {
            calcSolarCalendar(miladiDate)
        }
    }
}
