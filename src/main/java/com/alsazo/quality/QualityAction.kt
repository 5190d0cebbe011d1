package com.alsazo.quality

/** The timed steps of the SDK that PerfLogger records, each a begin and an end. */
enum class QualityAction {
    SDKINITBEGIN, SDKINITEND, GETSTIDBEGIN, GETSTIDEND, WRITEEVENTTODBBEGIN, WRITEEVENTTODBEND
}
