-- Lua reference: lists the functions of the standard Lua libraries.
for _, lib in ipairs({"string", "table", "math", "os", "io"}) do
  local names = {}
  for name in pairs(_G[lib]) do names[#names + 1] = name end
  table.sort(names)
  print(lib .. ": " .. table.concat(names, ", "))
end
