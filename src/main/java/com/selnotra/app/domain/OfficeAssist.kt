package com.selnotra.app.domain

/** Office view of the shop check. */
object OfficeAssist {
    /** The shop carries the order when a brake and a tool are chosen and the check passed. */
    fun shopOk(f: OfficeFinding): Boolean =
        f.brake != null && f.tool != null && f.result?.level == CheckLevel.PASS
}
