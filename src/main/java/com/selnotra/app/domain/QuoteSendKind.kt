package com.selnotra.app.domain

/**
 * Wozu ein versendetes Angebot da ist bzw. an wen es geht.
 */
enum class QuoteSendKind {
    /**
     * Customer and office kinds each come as an inquiry and order pair.
     */
    CUSTOMER_INQUIRY,
    CUSTOMER_ORDER,
    OFFICE_INQUIRY,
    OFFICE_ORDER,
    EMPLOYEE_FINAL_QUOTE,
    OWNER_INQUIRY,
    SHOP_RELEASE,
}
