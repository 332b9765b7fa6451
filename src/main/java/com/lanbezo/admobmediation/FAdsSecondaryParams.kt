package com.lanbezo.admobmediation

/** Reserved second parameter block of FAdsParams; nothing reads it yet. */
class FAdsSecondaryParams
