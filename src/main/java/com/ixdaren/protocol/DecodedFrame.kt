package com.ixdaren.protocol

/** Decode edilmiş bir kare. */
class DecodedFrame(
    /** Karenin sıra numarası. */
    val seq: Int,
    /** Çözümlenmiş PCM örnekleri. */
    val pcm: ShortArray,
    val source: FrameSource,
)
