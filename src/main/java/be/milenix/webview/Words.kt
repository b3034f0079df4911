/*
 * Supplies every user-facing string in French, Dutch or Arabic, chosen from the language code
 * given at construction. Each text is a getter that calls t with its three translations, so the
 * lookup runs again on every read. Because lang is fixed, the answer never changes for one
 * instance. Two lists hold the titles and bodies, paired by index. failureTitle and failureBody
 * map a FailureKind to its heading and message, with a generic interrupted-load text for kinds not
 * listed.
 */
package be.milenix.webview

/** Interface utilisateur localisée du wrapper. */
internal class Words(val lang: String) {
    /**
     * Only the exact codes "nl" and "ar" select a translation; any other value, including "en",
     * "NL" or "nl-BE", falls back to French.
     */
    private fun t(fr: String, nl: String, ar: String) = when (lang) {
        "nl" -> nl
        "ar" -> ar
        else -> fr
    }

    /**
     * The three titles are rebuilt as a new list on every access, and index i pairs with
     * bodies[i].
     */
    val titles get() = listOf(
        t("Bienvenue chez MileNix", "Welkom bij MileNix", "مرحباً بك في MileNix"),
        t("Vos démarches simplifiées", "Uw procedures vereenvoudigd", "إجراءاتك أصبحت أبسط"),
        t("Découvrez MileNix", "Ontdek MileNix", "اكتشف MileNix"),
    )

    /**
     * These follow the same order as titles, with three entries, each resolved through t at read
     * time.
     */
    val bodies get() = listOf(
        t(
            "Un accompagnement pour mieux comprendre et préparer vos démarches administratives en Belgique.",
            "Begeleiding om uw administratieve procedures in België beter te begrijpen en voor te bereiden.",
            "مواكبة لفهم إجراءاتك الإدارية في بلجيكا والاستعداد لها بشكل أفضل.",
        ),
        t(
            "Visas, regroupement familial, séjour, nationalité et préparation de vos dossiers : retrouvez les services MileNix.",
            "Visa, gezinshereniging, verblijf, nationaliteit en de voorbereiding van uw dossiers: ontdek de diensten van MileNix.",
            "التأشيرات، لمّ الشمل، الإقامة، الجنسية وتحضير ملفاتك: اكتشف خدمات MileNix.",
        ),
        t(
            "Accédez aux informations, aux services et à l’assistant MileNix IA, directement depuis votre application.",
            "Krijg rechtstreeks vanuit uw app toegang tot informatie, diensten en de MileNix AI-assistent.",
            "يمكنك الوصول إلى المعلومات والخدمات ومساعد MileNix بالذكاء الاصطناعي مباشرةً من تطبيقك.",
        ),
    )

    /**
     * These are short button and dialog labels, each a single t lookup.
     */
    val next get() = t("Continuer", "Doorgaan", "متابعة")
    val previous get() = t("Précédent", "Vorige", "السابق")
    val start get() = t("Commencer", "Beginnen", "ابدأ")
    val quit get() = t("Quitter", "Afsluiten", "خروج")
    val cancel get() = t("Annuler", "Annuleren", "إلغاء")
    val exit get() = t("Voulez-vous quitter MileNix ?", "Wilt u MileNix afsluiten?", "هل تريد الخروج من MileNix؟")
    val retry get() = t("Réessayer", "Opnieuw proberen", "إعادة المحاولة")
    /**
     * failureBody also returns network for OFFLINE, so editing this text changes both places.
     */
    val network get() = t(
        "Impossible de charger MileNix. Vérifiez votre connexion et réessayez.",
        "MileNix kan niet worden geladen. Controleer uw verbinding en probeer opnieuw.",
        "تعذّر تحميل MileNix. تحقق من اتصالك وحاول مجدداً.",
    )
    val unavailable get() = t(
        "Action indisponible sur cet appareil.",
        "Actie niet beschikbaar op dit apparaat.",
        "هذا الإجراء غير متاح على هذا الجهاز.",
    )

    /**
     * Among the document-save texts, saved and downloadComplete are short phrases, while savedBody
     * is a full sentence.
     */
    val save get() = t("Enregistrer le document", "Document opslaan", "حفظ المستند")
    val saved get() = t("Document enregistré", "Document opgeslagen", "تم حفظ المستند")
    val downloadComplete get() = t("Téléchargement terminé", "Download voltooid", "اكتمل التنزيل")
    val savedBody get() = t(
        "Votre document a été enregistré.",
        "Uw document is opgeslagen.",
        "تم حفظ المستند بنجاح.",
    )
    /**
     * ok keeps the same "OK" in French and Dutch; only the Arabic text differs.
     */
    val ok get() = t("OK", "OK", "موافق")
    val open get() = t("Ouvrir", "Openen", "فتح")
    val failed get() = t(
        "Le document n’a pas pu être enregistré. Réessayez depuis le site.",
        "Het document kon niet worden opgeslagen. Probeer opnieuw via de website.",
        "تعذّر حفظ المستند. حاول مجدداً من الموقع.",
    )
    /**
     * The 50 MB figure is written into each translation rather than passed in, so changing the
     * size means editing all three strings.
     */
    val downloadLimit get() = t(
        "Ce fichier dépasse la limite de 50 Mo. Ouvrez ce lien dans votre navigateur pour le télécharger.",
        "Dit bestand is groter dan 50 MB. Open deze link in uw browser om het te downloaden.",
        "يتجاوز هذا الملف حد 50 ميغابايت. افتح الرابط في متصفحك لتنزيله.",
    )

    val exitBody get() = t(
        "Vous allez quitter l’application. Confirmez-vous votre choix ?",
        "U gaat de app verlaten. Wilt u doorgaan?",
        "ستغادر التطبيق. هل أنت متأكد من الخروج؟",
    )

    /**
     * Four kinds have their own title. Every other FailureKind value falls to the else branch and
     * its interrupted-load title, so a new kind gets that generic text without a compile error.
     */
    fun failureTitle(kind: FailureKind) = when (kind) {
        FailureKind.OFFLINE -> t("Connexion Internet indisponible", "Geen internetverbinding", "لا يوجد اتصال بالإنترنت")
        FailureKind.SERVER -> t("Page indisponible", "Pagina niet beschikbaar", "الصفحة غير متاحة")
        FailureKind.CERTIFICATE -> t("Connexion sécurisée impossible", "Beveiligde verbinding niet mogelijk", "تعذّر إنشاء اتصال آمن")
        FailureKind.BLOCKED -> t("Navigation bloquée", "Navigatie geblokkeerd", "تم حظر الانتقال")
        else -> t("Chargement interrompu", "Laden onderbroken", "توقف تحميل الصفحة")
    }

    /**
     * This mirrors failureTitle branch for branch, so the title and body for one kind come from
     * matching cases.
     */
    fun failureBody(kind: FailureKind) = when (kind) {
        // Offline reuses network rather than a separate string.
        FailureKind.OFFLINE -> network
        FailureKind.SERVER -> t(
            "Le serveur ne peut pas afficher cette page pour le moment. Réessayez plus tard.",
            "De server kan deze pagina momenteel niet weergeven. Probeer het later opnieuw.",
            "يتعذّر على الخادم عرض هذه الصفحة حالياً. حاول لاحقاً.",
        )
        FailureKind.CERTIFICATE -> t(
            "Le certificat du site n’a pas pu être vérifié. La connexion a été bloquée pour votre sécurité.",
            "Het certificaat van de website kon niet worden gecontroleerd. De verbinding is voor uw veiligheid geblokkeerd.",
            "تعذّر التحقق من شهادة الموقع. تم حظر الاتصال حفاظاً على أمانك.",
        )
        FailureKind.BLOCKED -> t(
            "Cette adresse ne peut pas être chargée dans MileNix.",
            "Dit adres kan niet in MileNix worden geladen.",
            "لا يمكن تحميل هذا العنوان داخل MileNix.",
        )
        else -> t(
            "La page demandée n’a pas pu être chargée. Il peut s’agir d’un problème temporaire de connexion ou du site. Réessayez.",
            "De gevraagde pagina kon niet worden geladen. Mogelijk is er een tijdelijk verbindings- of websiteprobleem. Probeer het opnieuw.",
            "تعذّر تحميل الصفحة المطلوبة. قد تكون هناك مشكلة مؤقتة في الاتصال أو في الموقع. حاول مجدداً.",
        )
    }

    /**
     * The last two texts follow the same pattern; resend is worded as a question asking whether to
     * send the form again.
     */
    val refresh get() = t("Actualiser la page", "Pagina vernieuwen", "تحديث الصفحة")
    val resend get() = t("Renvoyer le formulaire ?", "Formulier opnieuw verzenden?", "إعادة إرسال النموذج؟")
}
