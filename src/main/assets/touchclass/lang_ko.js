/* Korean labels for the viewer page (named by the string resource tc_js). */
var TC_LANG = { lang: 'ko', memo: '메모', highlight: '하이라이트', opinion: '의견' };
