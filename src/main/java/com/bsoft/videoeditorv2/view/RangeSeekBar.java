package com.bsoft.videoeditorv2.view;

/** The type of VideoToMp3Fragment's unused rangeSeekBar field; VideoTimelineView does its work. */
public class RangeSeekBar {
}
