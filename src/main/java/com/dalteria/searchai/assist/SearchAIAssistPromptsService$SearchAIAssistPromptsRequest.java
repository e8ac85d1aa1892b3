package com.dalteria.searchai.assist;
