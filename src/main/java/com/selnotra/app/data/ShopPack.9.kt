package com.selnotra.app.data

import android.content.Context
import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.InvoiceParty
import com.selnotra.app.domain.InvoiceRecord
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.NextLayerConfig
import com.selnotra.app.domain.PricingRules
import com.selnotra.app.domain.ShopNotice
import com.selnotra.app.domain.ToolSetup

// The nested Snapshot data class bundles the shop's company, pricing, machine, tool,
// user, order, notice, invoice, customer and logo data into one value.
class ShopPack(private val context: Context) {

  /**
   * Only the first seven fields must be supplied; the later ones have defaults, so a Snapshot can
   * be built without next-layer, add-on, invoice, customer or logo data. Equality compares every
   * field, including list and map contents.
   */
  data class Snapshot(
      val company: CompanyProfile,
      val pricing: PricingRules,
      val machines: List<MachineProfile>,
      val tools: List<ToolSetup>,
      val users: List<AppUser>,
      val orders: List<LocalOrder>,
      val notices: List<ShopNotice>,
      val nextLayer: NextLayerConfig = NextLayerConfig(),
      val addOnCatalog: AddOnCatalog? = null,
      val invoices: List<InvoiceRecord> = emptyList(),
      val invoiceRecipients: Map<String, InvoiceParty> = emptyMap(),
      val customers: List<KnownCustomer> = emptyList(),
      val logoBase64: String = "",
      val logoExtension: String = ""
  )
}
